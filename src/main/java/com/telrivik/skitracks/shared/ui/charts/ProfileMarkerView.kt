package com.telrivik.skitracks.shared.ui.charts

import android.content.Context
import android.widget.TextView

import b.e.a.a.d.h
import b.e.a.a.f.c_2
import b.e.a.a.j.d_2

import com.telrivik.skitracks.R
import com.telrivik.skitracks.ViewIds
import com.github.mikephil.charting.data.Entry

class ProfileMarkerView(context: Context) : h(context, R.layout.marker_profile_distance) {

    override fun a(e: Entry, highlight: c_2?) {
        // Shows the entry's two values, the first rounded to a whole number and the second to two
        // decimals.
        findViewById<TextView>(ViewIds.tv_mpd_value).text = "%.0f / %.2f".format(e.c(), e.d())

        super.a(e, highlight)
    }

    override fun getOffset(): d_2 {
        return markerOffset
    }

    /**
     * Lazy so the size is taken after the marker is measured; centres it horizontally and lifts it
     * two heights above the point.
     */
    private val markerOffset by lazy { d_2(-(width / 2).toFloat(), (-height * 2f)) }
}
