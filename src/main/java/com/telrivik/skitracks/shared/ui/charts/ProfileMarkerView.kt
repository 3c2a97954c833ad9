/*
 * Shows the highlighted entry as "y / x", with y rounded to whole units and x to two decimals (for
 * example "1523 / 4.27"). The lazy offset centres the marker horizontally and raises it by twice
 * its height, using the size from the first getOffset call.
 */
package com.telrivik.skitracks.shared.ui.charts

import android.content.Context
import android.widget.TextView

import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF

import com.telrivik.skitracks.R
import com.telrivik.skitracks.ViewIds
import com.github.mikephil.charting.data.Entry

class ProfileMarkerView(context: Context) : MarkerView(context, R.layout.marker_profile_distance) {

    override fun refreshContent(e: Entry, highlight: Highlight?) {
        findViewById<TextView>(ViewIds.tv_mpd_value).text = "%.0f / %.2f".format(e.y, e.x)

        super.refreshContent(e, highlight)
    }

    override fun getOffset(): MPPointF {
        return markerOffset
    }

    private val markerOffset by lazy { MPPointF(-(width / 2).toFloat(), (-height * 2f)) }
}
