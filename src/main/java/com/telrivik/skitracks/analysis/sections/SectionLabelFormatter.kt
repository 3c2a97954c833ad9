/*
 * Builds section names from string resources, choosing kilometre or mile wording from the unit
 * preference at call time.
 */
package com.telrivik.skitracks.analysis.sections

import android.content.Context
import com.telrivik.skitracks.R

/**
 * Formats the auto-generated names of the hour and distance analysis sections.
 */
class SectionLabelFormatter(private val context: Context) {

    fun formatHourLabel(interval: Int): String =
            context.getString(R.string.analysis_hour_format, interval)

    fun formatDistanceLabel(distanceMultiplier: DistanceSectionAnalysis.DistanceSpan, interval: Int): String {
        val label = context.getString(if (com.telrivik.skitracks.utils.AppPreferences.isMetricUnits()) R.string.km_caps else R.string.mile_caps)
        return if (distanceMultiplier == DistanceSectionAnalysis.DistanceSpan.One)
            context.getString(R.string.analysis_distance_one_format, label, interval)
        else {
            // For five-unit spans the label shows a range. Interval 3 gives 10 to 15, while
            // interval 1 uses 1 as its start instead of 0, giving 1 to 5.
            val startDist = if (interval == 1) interval else ((interval - 1) * distanceMultiplier.value).toInt()
            val endDist = interval * distanceMultiplier.value.toInt()
            context.getString(R.string.analysis_distance_five_format, label, startDist, endDist)
        }
    }
}
