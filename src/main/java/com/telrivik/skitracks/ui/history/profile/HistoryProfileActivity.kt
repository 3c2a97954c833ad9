/*
 * Hosts a ProfileFragment in history mode for one track, with the track id passed in through the
 * intent that createIntent builds.
 */
package com.telrivik.skitracks.ui.history.profile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.telrivik.skitracks.R
import com.telrivik.skitracks.TrackingActivity
import com.telrivik.skitracks.profile.ProfileFragment

class HistoryProfileActivity : TrackingActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history_map)

        // Added only on first creation; a restored instance keeps the fragment the
        // fragment manager brings back into the container.
        if (savedInstanceState == null) {
            // If the track_id extra is missing, the fragment receives track id 0.
            supportFragmentManager.beginTransaction()
                    .add(R.id.fl_hma_container, ProfileFragment.newInstance(ProfileFragment.ProfileMode.HISTORY,
                            intent.getIntExtra("track_id", 0)))
                    .commit()
        }
    }

    companion object {
        /**
         * Uses the same track_id key that onCreate reads back, so the two keys must stay in step.
         */
        fun createIntent(context: Context, trackId: Int): Intent {
            return Intent(context, HistoryProfileActivity::class.java)
                    .putExtra("track_id", trackId)
        }
    }
}
