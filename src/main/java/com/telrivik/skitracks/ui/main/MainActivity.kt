/*
 * Hosts the main tracking screen: a navigation drawer, a tab-bar pager of track pages, and a
 * controls fab that starts, pauses or resumes recording through RecordingViewModel. Dependencies
 * are injected in onCreate before the layout is set, and both view models are created lazily from
 * the injected factories. Recording state changes from the view model pick the controls fab icon
 * and decide whether the save and clear fabs slide in or out. Every activity result and permission
 * result is passed to all of the permission helpers, which were given distinct request codes.
 */
package com.telrivik.skitracks.ui.main

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.lifecycle.lifecycleOwner
import com.telrivik.skitracks.CoreApplication
import com.telrivik.skitracks.R
import com.telrivik.skitracks.SkiTracksApplication
import com.telrivik.skitracks.TrackingActivity
import com.telrivik.skitracks.about.AboutActivity
import com.telrivik.skitracks.extensions.DimensionUtils
import com.telrivik.skitracks.extensions.isInvisible
import com.telrivik.skitracks.extensions.isVisible
import com.telrivik.skitracks.extensions.setGone
import com.telrivik.skitracks.extensions.setInvisible
import com.telrivik.skitracks.extensions.show
import com.telrivik.skitracks.database.FacebookLogin
import com.telrivik.skitracks.database.TrackPhotoManager
import com.telrivik.skitracks.database.RawDataRecorder
import com.telrivik.skitracks.details.TrackDetailsActivity
import com.telrivik.skitracks.di.component.AppComponent
import com.telrivik.skitracks.gps.info.GPSInfoActivity
import com.telrivik.skitracks.history.HistorySelectionActivity
import com.telrivik.skitracks.importexport.ImportActivity
import com.telrivik.skitracks.importexport.TrackFileProvider
import com.telrivik.skitracks.onboarding.UserProfile
import com.telrivik.skitracks.onboarding.UserService
import com.telrivik.skitracks.photos.PhotoActivity
import com.telrivik.skitracks.recording.BatteryMonitor
import com.telrivik.skitracks.recording.PermissionHelper
import com.telrivik.skitracks.recording.RecordingController
import com.telrivik.skitracks.recording.RecordingState
import com.telrivik.skitracks.settings.SettingsActivity
import com.telrivik.skitracks.tools.ToolsActivity
import com.telrivik.skitracks.ui.main.track.TrackPagerAdapter
import com.telrivik.skitracks.utils.BatteryOptimisationPrompt
import com.telrivik.skitracks.utils.UnitConverter
import com.telrivik.skitracks.utils.permission.CameraPermission
import com.telrivik.skitracks.utils.permission.CameraStoragePermission
import com.telrivik.skitracks.utils.permission.ImportStoragePermission
import com.google.android.material.navigation.NavigationView
import droidninja.filepicker.FilePickerBuilder
import droidninja.filepicker.FilePickerConst
import droidninja.filepicker.models.sort.SortingTypes
import kotlinx.android.synthetic.main.activity_main_burger.*
import kotlinx.android.synthetic.main.activity_main_burger.view.*
import timber.log.Timber
import java.io.File
import javax.inject.Inject

/**
 * Also acts as the drawer's item listener, registered in initViews.
 */
class MainActivity : TrackingActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * The injected fields are set by injectComponent during onCreate; reading any of them earlier
     * throws an uninitialized property exception.
     */
    @Inject
    lateinit var viewModelFactory: MainViewModel.ViewModelFactory
    @Inject
    lateinit var recordingViewModelFactory: RecordingViewModel.ViewModelFactory
    @Inject
    lateinit var onboardingManager: UserService
    @Inject
    lateinit var batteryMonitor: BatteryMonitor
    @Inject
    lateinit var activityRecorder: RecordingController

    /**
     * Built on first access; binding to viewModel's trackDetailsUpdatedObservable also forces
     * MainViewModel to be created, so both exist once this is first read.
     */
    private val recordingViewModel: RecordingViewModel by lazy {
        ViewModelProviders.of(this, recordingViewModelFactory).get(RecordingViewModel::class.java).apply { bindTrackUpdates(viewModel.trackDetailsUpdatedObservable) }
    }
    private val viewModel by lazy { ViewModelProviders.of(this, viewModelFactory)[MainViewModel::class.java] }
    private val permissionHelper = PermissionHelper(this)
    /**
     * The lambda reads cameraPermission only when invoked, so it can refer to the field declared
     * after it. The camera menu thus runs storagePermission, then cameraPermission, then
     * takePhoto.
     */
    private val storagePermission = CameraPermission(this, this, { cameraPermission.start() }, 312)
    private val cameraPermission = CameraStoragePermission(this, this, this::takePhoto, 313)
    private val importPermission = ImportStoragePermission(this, this, this::importTracksFromDirectory, 314)
    /**
     * Both callbacks go to onInteraction, which toggles recording without repeating the battery
     * optimisation check, so either answer to the prompt moves on to starting recording instead of
     * reopening it.
     */
    private val locationPermission = BatteryOptimisationPrompt(this, this::onInteraction, this::onInteraction)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection has to come before initViews, which reads recordingViewModel (needing
        // recordingViewModelFactory) and activityRecorder.
        injectComponent((application as SkiTracksApplication).component)
        setContentView(R.layout.activity_main_burger)
        setSupportActionBar(toolbar)
        initViews()
    }

    /**
     * Injects all the required dependencies for this screen
     */
    private fun injectComponent(appComponent: AppComponent) {
        // onAttached is the MainActivityListener hook declared at the bottom; the built component
        // receives this activity through it.
        MainComponentImpl.builder().setAppComponent(appComponent).build().onAttached(this)
    }

    override fun onResume() {
        super.onResume()
        // Selecting a drawer item leaves that item checked, so the track entry is checked again
        // whenever this screen comes back to the front.
        nav_view.setCheckedItem(R.id.nav_track)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the import directory is checked each time the screen becomes
        // visible; the success callback is importTracksFromDirectory.
        importPermission.start()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_burger, menu)
        return true
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Results for settings (324) and the file picker (315) come back through onActivityResult.
        when (item.itemId) {
            R.id.nav_history -> {
                val historyIntent = Intent(this, HistorySelectionActivity::class.java)
                startActivity(historyIntent)
            }
            R.id.nav_settings -> {
                startActivityForResult(Intent(this, SettingsActivity::class.java), 324)
            }
            R.id.nav_photos -> {
                startActivity(Intent(this, PhotoActivity::class.java))
            }
            R.id.nav_test -> {
                FilePickerBuilder.instance
                        .setMaxCount(1)
                        .sortDocumentsBy(SortingTypes.name)
                        .addFileSupport("SKIZ", arrayOf(".skiz"))
                        .pickFile(this, 315)
            }
            R.id.nav_about -> {
                startActivity(AboutActivity.intentFor(this))
            }
            R.id.nav_gps -> {
                startActivity(GPSInfoActivity.intentFor(this))
            }
            R.id.nav_tools -> {
                startActivity(ToolsActivity.createIntent(this))
            }
            R.id.nav_user_state -> {
                // A null onboarding value means nobody is signed in; the same value drives the
                // header and item title in updateNavHeader.
                if (viewModel.onboardingState.value == null) {
                    val app = CoreApplication.getAppContext() as SkiTracksApplication
                    if (app.isNetworkConnected) {
                        FacebookLogin.logIn(this)
                    } else {
                        Toast.makeText(this, R.string.facebook_no_internet_access_title, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    showLogOutDialog()
                }
            }
        }
        // The drawer closes after any item, including ids not handled above.
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val menuId = item.itemId
        when (menuId) {
            // Starts the permission chain that ends in takePhoto.
            R.id.menu_camera -> storagePermission.start()
            R.id.action_edit -> {
                // The result under 124 reaches viewModel.handleActivityResult like every other
                // result.
                val intent = TrackDetailsActivity.INTENTS.createIntent(this, recordingViewModel.getCurrentTrackId(), true)
                startActivityForResult(intent, 124)
            }
        }
        // super is still called so attached fragments can also see the item.
        return super.onOptionsItemSelected(item)
    }

    private fun takePhoto() {
        val inputData = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // With no app able to take the picture nothing happens and the user gets no message.
        if (inputData.resolveActivity(packageManager) != null) {
            // Generate our file path
            TrackPhotoManager.getInstance().cameraImageBaseline = UnitConverter.getLatestImageId()
            val filePath = CoreApplication.IMAGES_DIR + File.separator + TrackPhotoManager.getInstance().generateImageName()
            // Generate content URI
            val photoUri = TrackFileProvider.getUriForFile(this, File(filePath))
            // Add URI to intent
            inputData.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            inputData.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
            // Launch our camera intent
            startActivityForResult(inputData, 432)
        }
    }

    /**
     * Opens the import screen when the import directory contains files
     */
    private fun importTracksFromDirectory() {
        // listFiles returns null when the directory is missing or is not a directory; that case
        // and an empty directory both leave the screen as it is.
        val files = File(CoreApplication.IMPORT_SKIZ_DIR).listFiles()
        if (files != null && files.isNotEmpty()) {
            startActivity(Intent(this, ImportActivity::class.java)
                    .setAction("com.telrivik.skitrack.ImportTracksFromDirectory"))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result goes to the view model and the battery prompt whatever its request code;
        // only the picker result is handled here.
        viewModel.handleActivityResult(requestCode, resultCode, data)
        locationPermission.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 315 && resultCode == Activity.RESULT_OK) {
            val files = data!!.getStringArrayListExtra(FilePickerConst.KEY_SELECTED_DOCS)
            // Only the first path is imported; the picker was limited to one file with
            // setMaxCount(1).
            viewModel.importTrack(files.first())
        }
    }

    override fun onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is shut.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Each helper receives every permission result.
        storagePermission.onRequestPermissionsResult(requestCode, permissions, grantResults)
        cameraPermission.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, object : PermissionHelper.PermissionCallback {
            override fun onGranted() {
                // A granted location permission re-enters the start flow with the battery check
                // on, so the GPS and battery steps still run.
                toggleRecording(true)
            }
        })
        importPermission.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Asks the user to confirm logging out
     */
    private fun showLogOutDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.log_out)
        builder.setMessage(R.string.log_out_confirm)
        builder.setPositiveButton(R.string.log_out) { _: DialogInterface, _: Int ->
            viewModel.signOut()
            // The toast is shown right after signOut returns.
            Toast.makeText(this, R.string.logged_out, Toast.LENGTH_SHORT).show()
        }
        builder.setNegativeButton(R.string.cancel, null)
        builder.show()
    }

    /**
     * Continues toggling the recording without the battery optimisation check.
     */
    private fun onInteraction() {
        // Passing false skips only the battery optimisation step; the permission and GPS checks
        // still run.
        toggleRecording(false)
    }

    private fun toggleRecording(checkGps: Boolean) {
        // Any state other than RECORDING, including PAUSED or no value yet, goes through the
        // checks below before toggling; pausing a running recording skips them.
        if (activityRecorder.stateSubject.value != RecordingState.RECORDING) {
            // The checks run in order, and the first failing one shows its prompt and returns
            // without toggling. The flow is re-entered from onRequestPermissionsResult or the
            // battery prompt callbacks.
            if (!permissionHelper.hasPermission()) {
                permissionHelper.checkPermission()
            } else if (!RawDataRecorder.isGpsEnabled()) {
                RawDataRecorder.showGpsDisabledDialog(this)
            } else if (checkGps && !locationPermission.isIgnoringBatteryOptimisations) {
                locationPermission.showBatteryOptimisationDialog()
            } else {
                // markFired runs when recording starts on an already low battery.
                if (BatteryMonitor.isBatteryLow(this)) {
                    batteryMonitor.markFired()
                }
                recordingViewModel.toggleRecording()
            }
        } else {
            recordingViewModel.toggleRecording()
        }
    }

    /**
     * Initialise views once the root content view is ready
     */
    private fun initViews() {
        val toggle = ActionBarDrawerToggle(this, drawer_layout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        // syncState matches the toolbar icon to the drawer's current open or closed state.
        toggle.syncState()
        nav_view.setNavigationItemSelectedListener(this)
        // Hide the test menu item
        nav_view.menu.removeItem(R.id.nav_test)
        // Inflate our pager
        vp_ma_pager.adapter = TrackPagerAdapter(supportFragmentManager, this, activityRecorder)
        // Passing true makes the tabs refresh when the pager adapter's data changes.
        tbl_ma_tabbar.setupWithViewPager(vp_ma_pager, true)
        // Update the controls whenever the recording state changes
        recordingViewModel.recordingState.observe(this, Observer {
            when (it) {
                RecordingState.STOPPED -> showStoppedUi()
                RecordingState.RECORDING -> showRecordingUi()
                RecordingState.PAUSED -> showPausedUi()
            }
        })
        // Tapping the controls fab runs the full check flow, battery step included.
        fab_controls.setOnClickListener { toggleRecording(true) }
        fab_save.setOnClickListener { showSaveTrackDialog() }
        fab_clear.setOnClickListener { showClearTrackDialog() }
        // Views are created so observe
        observeTitle()
        observeUser()
    }

    /**
     * Observe changes in the title field and update the title bar accordingly
     */
    private fun observeTitle() = viewModel.trackName.observe(this, Observer { title -> supportActionBar!!.title = title!! })

    /**
     * Observe changes to the user and update the screen
     */
    private fun observeUser() = viewModel.onboardingState.observe(this, Observer { userProfile -> updateNavHeader(userProfile) })

    /**
     * Update the state of the navigation header as required. This will change depending on if a valid user is present or not.
     * @param user the valid user or null
     */
    private fun updateNavHeader(user: UserProfile?) {
        // The menu item is reached through drawer_layout's nav_view, the same drawer set up in
        // initViews.
        val menuItem = drawer_layout.nav_view.menu.findItem(R.id.nav_user_state)
        // Index 0 is the first header view of the drawer.
        val headerView = drawer_layout.nav_view.getHeaderView(0)
        val name = headerView.findViewById<TextView>(R.id.tv_nhmb_name)
        val avatar = headerView.findViewById<ImageView>(R.id.iv_nhmb_avatar)
        val background = headerView.findViewById<View>(R.id.v_nhmb_user_background)
        // Signed in shows the name, avatar and background and turns the item into log out; signed
        // out hides them and turns it into log in.
        if (user != null) {
            Timber.d("User retrieved: ${user.name}")
            name.text = user.name
            name.show()
            avatar.show()
            background.show()
            menuItem.setIcon(R.drawable.ic_log_out)
            menuItem.setTitle(R.string.log_out)
        } else {
            name.setGone()
            avatar.setGone()
            background.setGone()
            menuItem.setIcon(R.drawable.ic_log_in)
            menuItem.setTitle(R.string.log_in)
        }
    }

    private fun hideFabs() {
        // translationYBy is relative, so the early return stops an already hidden pair from being
        // pushed down again.
        if (fab_save.isInvisible()) {
            return
        }
        // Moves the fabs down by the same amounts FabAnimator moved them up, and makes both
        // invisible when the save animation ends.
        fab_save.animate()
                .translationYBy(fab_controls.height.toFloat())
                .setDuration(200)
                .setInterpolator(FastOutSlowInInterpolator())
                .withEndAction {
                    fab_save.setInvisible()
                    fab_clear.setInvisible()
                }
                .start()
        fab_clear.animate()
                .translationYBy(fab_controls.height + fab_save.height + DimensionUtils.dpToPx(12).toFloat())
                .setDuration(250)
                .setInterpolator(FastOutSlowInInterpolator())
                .start()
    }

    private fun showClearTrackDialog() {
        MaterialDialog(this).show {
            title(R.string.track_clear_title)
            message(R.string.track_clear_message)
            // Only the positive button clears the recording; cancel just closes the dialog.
            positiveButton(R.string.track_clear_title) {
                viewModel.clearRecording()
            }
            negativeButton(R.string.cancel)
            // Ties the dialog to this activity's lifecycle, so it is dismissed when the activity
            // is destroyed.
            lifecycleOwner(this@MainActivity)
        }
    }

    private fun showSaveTrackDialog() {
        MaterialDialog(this).show {
            title(R.string.track_save_title)
            message(R.string.track_save_message)
            // Only the positive button saves the recording; cancel just closes the dialog.
            positiveButton(R.string.track_save_title) {
                viewModel.saveRecording()
            }
            negativeButton(R.string.cancel)
            lifecycleOwner(this@MainActivity)
        }
    }

    private fun showFabs() {
        // Visible fabs are already raised, and raising them again would add a second offset.
        if (fab_save.isVisible()) {
            return
        }
        val fabAnimator = FabAnimator(this)
        // A height of 0 means the controls fab has not been laid out yet, for example when the
        // first state arrives during onCreate, so the offsets would be 0. The listener waits for
        // layout and places the fabs without animation.
        if (fab_controls.height == 0) {
            fab_controls.viewTreeObserver.addOnGlobalLayoutListener(ButtonLayoutListener(fab_controls, fabAnimator))
        } else {
            fabAnimator.animateFabs()
        }
    }

    /**
     * Changes to the paused state when recording is paused
     */
    private fun showPausedUi() {
        // Show fabs and change icon
        showFabs()
        // Paused is the only state that shows save and clear; the play icon offers resuming.
        fab_controls.setImageResource(R.drawable.ic_action_play)
    }

    /**
     * Hide the save/clear buttons and update the button status
     */
    private fun showRecordingUi() {
        hideFabs()
        // The pause icon offers pausing; save and clear stay hidden while recording runs.
        fab_controls.setImageResource(R.drawable.ic_action_pause)
    }


    private fun showStoppedUi() {
        Timber.d("Enter stopped mode")
        hideFabs()
        // Stopped hides save and clear and shows play, like paused but without the extra fabs.
        fab_controls.setImageResource(R.drawable.ic_action_play)
    }

    /**
     * injectComponent calls onAttached on the built component, passing this activity.
     */
    interface MainActivityListener {
        fun onAttached(activity: MainActivity)
    }
}
