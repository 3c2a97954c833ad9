/*
 * Shows one saved track. The toolbar title comes from the launching intent, and a statistics
 * fragment holds the figures. Buttons and menu items open the map, analysis, profile, photo and
 * edit screens for the same track id. Three of those screens are started for a result with request
 * codes 231, 232 and 233, and when they return, onActivityResult reloads the track from storage
 * into the kept statisticsFragment. Dependencies are injected at the start of onCreate, so
 * trackStorage is set before any click or result can reach it.
 */
package com.telrivik.skitracks.ui.history

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageButton

import androidx.appcompat.widget.Toolbar

import com.telrivik.skitracks.R
import com.telrivik.skitracks.SkiTracksApplication
import com.telrivik.skitracks.TrackingActivity
import com.telrivik.skitracks.ViewIds
import com.telrivik.skitracks.details.TrackDetailsActivity
import com.telrivik.skitracks.importexport.TrackSharer
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage
import com.telrivik.skitracks.photos.PhotoActivity
import com.telrivik.skitracks.ui.history.analysis.HistoryAnalysisActivity
import com.telrivik.skitracks.ui.history.detail.StatisticsFragment
import com.telrivik.skitracks.ui.history.map.HistoryMapActivity
import com.telrivik.skitracks.ui.history.profile.HistoryProfileActivity

import javax.inject.Inject

class HistoryDisplayActivity : TrackingActivity() {

    /**
     * Filled by injectDependencies in onCreate; because the property is lateinit, any read before
     * that throws.
     */
    @Inject
    lateinit var trackStorage: LocalTrackStorage

    /**
     * Building the intent here keeps the "track" and "track_name" keys in step with what onCreate
     * and trackId read.
     */
    companion object HistoryDisplayIntentFactory {
        fun createIntent(context: Context, trackId: Int, trackName: String): Intent {
            return Intent(context, HistoryDisplayActivity::class.java).apply {
                putExtra("track", trackId)
                putExtra("track_name", trackName)
            }
        }
    }

    /**
     * Read once on first use; an intent without a "track" extra gives 0.
     */
    private val trackId by lazy { intent.getIntExtra("track", 0) }

    private lateinit var statisticsFragment: StatisticsFragment
    /**
     * Created together with the activity, so the share action and the permission results below all
     * go through this one instance.
     */
    private val trackExporter = TrackSharer(this)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            231 -> {
                // This is the edit screen's result. The data may be null and -1 means no id, so
                // only an id above -1 triggers a reload. For example, track_id 7 reloads track 7
                // and puts its possibly renamed name into the toolbar.
                val changedTrackId = data?.getIntExtra("track_id", -1)
                changedTrackId?.let { trackId ->
                    if (trackId > -1) {
                        // Looks up the id returned by the edit screen rather than the activity's
                        // own trackId; storage is expected to hold that track, since !! throws on
                        // null.
                        trackStorage.getTrackById(trackId)!!.let { track ->
                            statisticsFragment.loadTrack(track)
                            supportActionBar?.title = track.name
                        }
                    }
                }
            }
            232 -> {
                // The map screen's return only reloads the track when it reports RESULT_OK.
                if (resultCode == Activity.RESULT_OK) {
                    trackStorage.getTrackById(trackId)!!.let {
                        statisticsFragment.loadTrack(it)
                    }
                }
            }
            // The analysis screen's return reloads the track whatever the result code, so the
            // statistics also pick up what HistoryAnalysisActivity.notifyRecalculated reports.
            233 -> {
                trackStorage.getTrackById(trackId)!!.let {
                    statisticsFragment.loadTrack(it)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before anything that touches trackStorage.
        injectDependencies(applicationContext as SkiTracksApplication)
        setContentView(R.layout.activity_history_display)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.tb_hda_toolbar))
        supportActionBar?.title = intent.getStringExtra("track_name")
        // statisticsFragment has to be set here because onActivityResult calls it later.
        // A recreated screen gets its fragment back from the fragment manager.
        statisticsFragment = supportFragmentManager.findFragmentByTag("historydisplay.statistics") as StatisticsFragment?
            ?: StatisticsFragment.newInstance(trackId)
        // On recreation the fragment manager already holds the tagged fragment, so adding it again
        // would place a second copy.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction()
            .apply {
                add(
                    R.id.fl_hda_container,
                    statisticsFragment,
                    "historydisplay.statistics"
                )
                commit()
            }

        // 232 and 233 match the branches in onActivityResult; profile and photos are started
        // without a result and cause no reload.
        findViewById<ImageButton>(ViewIds.ib_hda_map).setOnClickListener {
            startActivityForResult(
                HistoryMapActivity.createIntent(this, trackId),
                232
            )
        }

        findViewById<ImageButton>(ViewIds.ib_hda_analysis).setOnClickListener {
            startActivityForResult(
                HistoryAnalysisActivity.createIntent(this, trackId),
                233
            )
        }

        findViewById<ImageButton>(ViewIds.ib_hda_profile).setOnClickListener {
            startActivity(HistoryProfileActivity.createIntent(this, trackId))
        }

        findViewById<ImageButton>(ViewIds.ib_hda_photos).setOnClickListener {
            startActivity(PhotoActivity.createIntentForTrack(this, trackId))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The menu parameter is nullable in the signature but is expected to be present here.
        menuInflater.inflate(R.menu.history_display, menu!!)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_edit -> {
                startActivityForResult(
                    TrackDetailsActivity.INTENTS.createIntent(
                        this,
                        trackId
                    ), 231
                )
            }
            // Loads the track fresh and fills its segment with the stored locations before handing
            // it to the sharer; the id is read from the intent with -1 as default rather than
            // through trackId.
            R.id.menu_share -> {
                val track = trackStorage.getTrackById(
                    intent.getIntExtra(
                        "track",
                        -1
                    )
                )!!.apply track@{
                    trackSegment.apply {
                        locations = trackStorage.getTrackLocations(this@track).toMutableList()
                    }
                }
                trackExporter.setTrack(track)
            }
        }
        // The superclass result is returned even for items handled above.
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Every permission result is also passed on to the sharer.
        trackExporter.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Builds a component from the application's component and injects this activity; it expects
     * the application context to be a SkiTracksApplication.
     */
    fun injectDependencies(application: SkiTracksApplication) {
        DaggerHistoryDisplayComponent.builder()
            .setAppComponent(application.component)
            .build()
            .inject(this)
    }

    /**
     * Declares the injection method offered for this activity.
     */
    interface Injector {
        fun inject(activity: HistoryDisplayActivity)
    }
}
