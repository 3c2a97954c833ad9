/*
 * Hosts the analysis sections fragment for one track id taken from the intent, reusing the history
 * map layout and its container. notifyRecalculated sets an OK result carrying
 * "analysis_recalculated", which HistoryDisplayActivity receives under request code 233.
 */
package com.telrivik.skitracks.ui.history.analysis

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.telrivik.skitracks.R
import com.telrivik.skitracks.TrackingActivity
import com.telrivik.skitracks.ui.analysis.sections.AnalysisSectionsFragment

class HistoryAnalysisActivity : TrackingActivity() {

    companion object HistoryAnalysisIntentFactory {

        fun createIntent(context: Context, trackId: Int): Intent {
            return Intent(context, HistoryAnalysisActivity::class.java).putExtra("track_id", trackId)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_history_map)

        // Added only on first creation; after recreation the fragment manager restores it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().apply {

                // A missing "track_id" extra gives track id 0.
                val newInstance = AnalysisSectionsFragment.newInstance(
                    AnalysisSectionsFragment.Configuration(
                        trackId = intent.getIntExtra("track_id", 0)
                    )
                )

                add(R.id.fl_hma_container, newInstance)
                commit()
            }
        }
    }

    /**
     * Only records the result; the caller receives it when this activity finishes.
     */
    fun notifyRecalculated() {
        setResult(Activity.RESULT_OK, Intent().putExtra("analysis_recalculated", true))
    }
}
