/*
 * Shows the map for one stored track by hosting a TrackMapFragment in activity_history_map.
 * Callers start it through createIntent, which stores the track id as an extra. The lazily built
 * fragment reads that extra and falls back to 0 when it is absent.
 */
package com.telrivik.skitracks.ui.history.map

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.telrivik.skitracks.R
import com.telrivik.skitracks.TrackingActivity
import com.telrivik.skitracks.analysismarkers.TrackMapFragment as MapFragment

class HistoryMapActivity : TrackingActivity() {

    /**
     * Being lazy, the intent is read only when onCreate first adds the fragment.
     */
    private val mapFragment by lazy { MapFragment.newInstance(intent.getIntExtra(ARG_TRACK_ID, 0)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_history_map)

        // Adds the fragment only on first creation; after recreation the fragment manager restores it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fl_hma_container, mapFragment)
                .commit()
        }
    }

    companion object {
        private const val ARG_TRACK_ID = "track_id"

        fun createIntent(context: Context, trackId: Int): Intent =
            Intent(context, HistoryMapActivity::class.java)
                .putExtra(ARG_TRACK_ID, trackId)
    }
}
