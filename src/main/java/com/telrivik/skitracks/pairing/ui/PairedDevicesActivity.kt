/*
 * Shows the user's paired wearables in a list and lets them pair a new one by typing a six-digit
 * code. onCreate injects the view model factory, sets up the list, and subscribes to four view
 * model streams: wearables, load status, pairing events and view state. Load status and pairing
 * events both drive the same delayed refresh spinner, so whichever stream reports last decides
 * whether it shows. View state can start a Facebook login or close the screen, and it also decides
 * whether the add menu item is enabled. That item opens the code dialog, and the outcome of the
 * pairing comes back as a pairing event.
 */
package com.telrivik.skitracks.pairing.ui

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import app.timer.DelayedAction
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.input.getInputField
import com.afollestad.materialdialogs.input.input
import com.afollestad.materialdialogs.lifecycle.lifecycleOwner
import com.afollestad.materialdialogs.actions.setActionButtonEnabled
import com.telrivik.skitracks.R
import com.telrivik.skitracks.SkiTracksApplication
import com.telrivik.skitracks.database.FacebookLogin
import kotlinx.android.synthetic.main.activity_paired_devices.*
import javax.inject.Inject

class PairedDevicesActivity : AppCompatActivity() {

    interface Injector {
        fun inject(activity: PairedDevicesActivity)
    }

    @Inject
    lateinit var viewModelFactory: PairedDevicesViewModel.ViewModelFactory

    /**
     * Lazy because viewModelFactory is only set by inject in onCreate; reading this before
     * injection would throw UninitializedPropertyAccessException.
     */
    private val viewModel: PairedDevicesViewModel by lazy {
        ViewModelProviders
            .of(this, viewModelFactory)
            .get(PairedDevicesViewModel::class.java)
    }

    private val wearableAdapter = PairedDevicesAdapter()

    /**
     * Keeps short operations from flashing the spinner. The action shows it only after the 450 ms
     * delay, cancelAction hides it, and actionPredicate lets the action run only while the spinner
     * isn't already showing.
     */
    private val refreshDelayer = DelayedAction(
        delayMillis = 450,
        action = {
            srl_apd_refresh.isRefreshing = true
        },
        cancelAction = {
            srl_apd_refresh.isRefreshing = false
        },
        actionPredicate = {
            !srl_apd_refresh.isRefreshing
        }
    )

    private fun observeWearables() {
        viewModel.wearables.observe(this, Observer { wearables ->
            wearableAdapter.setWearables(wearables)
        })
    }

    /**
     * Every status other than Loading cancels the delayer, so a Failure both hides the spinner and
     * shows the error toast.
     */
    private fun observeStatus() {
        viewModel.loadStatus.observe(this, Observer { status ->
            if (status == PairedDevicesViewModel.LoadStatus.Loading) {
                refreshDelayer.schedule()
            } else {
                refreshDelayer.cancel()
            }
            if (status == PairedDevicesViewModel.LoadStatus.Failure) {
                Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT)
                    .show()
            }
        })
    }

    private fun showPairCodeDialog() {

        // lifecycleOwner ties the dialog to this activity so it is dismissed with it.
        MaterialDialog(this)
            .title(R.string.enter_pair_code)
            .lifecycleOwner(this)
            .input(
                allowEmpty = false,
                hint = "000000",
                inputType = InputType.TYPE_CLASS_NUMBER,
                maxLength = 6,
                waitForPositiveButton = false
            ) { dialog: MaterialDialog, text: CharSequence ->
                val valid = text.length == 6
                // Runs on every keystroke because waitForPositiveButton is false, so Pair is
                // enabled only when exactly six digits are entered.
                dialog.setActionButtonEnabled(WhichButton.POSITIVE, valid)
            }
            .positiveButton(R.string.pair) { dialog ->
                viewModel.addWearable(
                    Integer.parseInt(
                        dialog.getInputField().text.toString()
                    )
                )
            }
            .negativeButton(R.string.cancel)
            .show()
    }

    private fun observePairResult() {
        viewModel.pairingEvents.observe(this, Observer { event ->
            if (event == PairedDevicesViewModel.PairingEvent.Connecting) {
                refreshDelayer.schedule()
            } else {
                refreshDelayer.cancel()
            }

            if (event is PairedDevicesViewModel.PairingEvent.Failed) {
                Toast.makeText(this, R.string.pair_failed, Toast.LENGTH_SHORT)
                    .show()
            } else if (event is PairedDevicesViewModel.PairingEvent.Completed) {
                Toast.makeText(this, R.string.wearable_not_found, Toast.LENGTH_SHORT)
                    .show()
            } else if (event is PairedDevicesViewModel.PairingEvent.UnsupportedWearable) {
                showUnsupportedDevice(event.manufacturer, event.model)
            }
        })
    }

    private fun showUnsupportedDevice(manufacturer: String, model: String) {
        MaterialDialog(this)
            .title(text = "$manufacturer - $model")
            .message(R.string.device_not_supported)
            .lifecycleOwner(this)
            .positiveButton(R.string.ok)
            .show()
    }

    private fun observeNavigation() {
        viewModel.state.observe(this, Observer { state ->

            if (state is PairedDevicesViewModel.ViewState.RequiresLogin) {
                // When a login is required, shouldPromptLogin is checked first, so a state with
                // both flags set opens the login instead of finishing.
                if (state.shouldPromptLogin) {
                    FacebookLogin.logIn(this)
                } else if (state.isFailed) {
                    finish()
                }
            }

            // Called on every state change so onPrepareOptionsMenu re-evaluates whether the add
            // item is enabled.
            invalidateOptionsMenu()
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Returning from the login screen
        if (requestCode == 143) {
            // The result code is not checked, so the list reloads whether the login succeeded or
            // was abandoned.
            viewModel.refresh()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paired_devices)
        setSupportActionBar(tb_apd_toolbar)

        // Must run before any observe call below, because those touch viewModel, which needs the
        // injected factory.
        PairedDevicesComponent
            .builder()
            .appComponent((applicationContext as SkiTracksApplication).component)
            .build()
            .inject(this)

        // Turns off the pull-to-refresh gesture, so the spinner appears only when refreshDelayer
        // shows it.
        srl_apd_refresh.isEnabled = false

        rv_apd_devices.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.VERTICAL,
            false
        )

        rv_apd_devices.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        rv_apd_devices.adapter = wearableAdapter

        observeNavigation()
        observeStatus()
        observeWearables()
        observePairResult()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_paired_devices, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        // Pairing is allowed only in the Ready state; before the first state value arrives, value
        // is null and the item stays disabled.
        menu.findItem(R.id.menu_add).isEnabled =
            viewModel.state.value == PairedDevicesViewModel.ViewState.Ready
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_add -> {
                showPairCodeDialog()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


}
