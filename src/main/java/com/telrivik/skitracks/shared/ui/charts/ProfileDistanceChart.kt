package com.telrivik.skitracks.shared.ui.charts

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet

import b.e.a.a.c.e_2
import b.e.a.a.d.j

import com.telrivik.skitracks.R
import com.telrivik.skitracks.SkiTracksApplication
import com.telrivik.skitracks.common.extensions.altitudeInUnits
import com.telrivik.skitracks.common.extensions.dToPx
import com.telrivik.skitracks.common.extensions.distanceBetween
import com.telrivik.skitracks.common.extensions.distanceInUnits
import com.telrivik.skitracks.dataobjects.CCTrackLocation
import com.telrivik.skitracks.di.component.AppComponent
import com.telrivik.skitracks.settings.SettingsManager
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.h
import com.github.mikephil.charting.data.i

@SuppressLint("ViewConstructor")
class ProfileDistanceChart : e_2 {

    @Suppress("unused")
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet? = null) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr : Int = 0) : super(context, attrs, defStyleAttr) {
        injectDependencies((context.applicationContext as SkiTracksApplication).appComponent)

        setupChart()

        configureXAxis()
        configureYAxis()
        configureRightAxis()
    }

    private val whiteColor = androidx.core.content.a_2.a(context, R.color.whiteColor)
    private val gridColor = androidx.core.content.a_2.a(context, R.color.chart_grid)

    private val axisPaint = Paint().apply {
        strokeWidth = 2.dToPx.toFloat()
        color = whiteColor
    }

    /**
     * Lazy so height and width are read after layout; read before layout they would still be zero
     * and that value would stick.
     */
    private val emptyAxisBottom by lazy { height - 45f }
    private val emptyAxisRight by lazy { width - 45f }

    lateinit var settingsManager: SettingsManager

    private var lineDataSet = createDataSet()

    private var lineData: h?= null

    private var trackLocations = mutableListOf<CCTrackLocation>()

    /**
     * With no data, draws a bare left and bottom axis so the empty chart still shows its frame.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (k()) {
            canvas.drawLine(103f, 45f, 103f, emptyAxisBottom, axisPaint)
            canvas.drawLine(103f, emptyAxisBottom, emptyAxisRight, emptyAxisBottom, axisPaint)
        }
    }

    private fun createDataSet() : i {
        val entries: MutableList<Entry> = ArrayList()

        return i(entries, "").apply {
            d(false)
            e(whiteColor)

            a(false)
            a(j.a_2.LEFT)
            a(i.a_2.CUBIC_BEZIER)
            d(0.1f)
            c(3f)
            c(true)
            h(androidx.core.content.a_2.a(context, R.color.chart_fill))
            g(190)
            f(whiteColor)

            b(2f)
            b(false)
        }
    }

    private fun setupChart() {
        description = null
        legend.a(false)
        setDragEnabled(false)
        setScaleEnabled(false)
        setPinchZoom(false)
        setDoubleTapToZoomEnabled(false)
        setNoDataTextColor(whiteColor)
        marker = ProfileMarkerView(context)
        this.setNoDataText(null)
    }

    private fun configureRightAxis() {
        axisRight.b(false)
        axisRight.d(false)
        axisRight.c(false)
    }

    private fun configureXAxis() {
        xAxis.a(b.e.a.a.d.i.a_2.BOTTOM)
        xAxis.c(whiteColor)
        xAxis.a(2f)
        xAxis.e(5)
        xAxis.c(true)
        xAxis.c(0.5f)
        xAxis.d(gridColor)
        xAxis.a(2f, 2f, 0f)
        xAxis.a(whiteColor)
    }

    private fun configureYAxis() {
        val yAxis = c(j.a_2.LEFT)
        yAxis.c(whiteColor)
        yAxis.a(2f)
        yAxis.e(4)
        yAxis.c(true)
        yAxis.c(0.5f)
        yAxis.d(gridColor)
        yAxis.a(2f, 2f, 0f)
        yAxis.a(whiteColor)
        yAxis.b(10f)
        yAxis.d(true)
    }

    /**
     * Reset when the track starts at a different timestamp or its last timestamp moved backwards,
     * since that is a different or rewound track, not an extension. Empty lists never trigger a
     * reset here.
     */
    private fun shouldReset(trackLocations : List<CCTrackLocation>) : Boolean {
        return if (trackLocations.isNotEmpty() && this.trackLocations.isNotEmpty()) {
            this.trackLocations.first().timestamp != trackLocations.first().timestamp || this.trackLocations.last().timestamp > trackLocations.last().timestamp
        } else {
            false
        }
    }

    fun resetChart() {
        e()
        lineDataSet.d0()
        lineDataSet = createDataSet()
        lineData?.b()
        lineData = null
        trackLocations.clear()
    }


    fun plotLocations(locations: List<CCTrackLocation>) {
        // An empty list also clears the chart, so old points are not left showing.
        if (locations.isEmpty() || shouldReset(locations)) {
            resetChart()
        }

        if (locations.size >= 2) {
            // Entries are rebuilt from the whole list each call rather than appended.
            lineDataSet.d0()
            var dist = 0.0
            var altitude = locations.first().altitude
            val pointsLimit = 320
            // only every step-th location becomes a chart entry
            val step = if (locations.size >= pointsLimit) (locations.size / pointsLimit) else 1
            var previousLoc: CCTrackLocation = locations.first()

            for (i in locations.indices) {
                val loc = locations[i]
                // Distance still accumulates over every location, including skipped ones, so the x
                // values stay true.
                dist += previousLoc.distanceBetween(loc, false)

                if (i % step == 0) {
                    // updated altitude using alpha filtering
                    altitude = 0.8f * altitude + (1 - 0.8f) * loc.altitude
                    lineDataSet.b(Entry(dist.distanceInUnits(settingsManager.getUnitsObservable().f() == true).toFloat(), altitude.altitudeInUnits(settingsManager.getUnitsObservable().f() == true).toFloat()))
                }

                previousLoc = loc
            }

            // The data object is created once and kept; later calls only refresh it in place.
            if (lineData == null) {
                lineData = h(lineDataSet)
                lineData?.run { data = this }
            }
            data.j()
            n()

            // Stored after plotting so the next call's reset check compares against this track.
            trackLocations = locations.toMutableList()
        }

        // Runs even with fewer than 2 locations so a reset chart redraws empty.
        invalidate()
    }

    private fun injectDependencies(appComponent: AppComponent) {
        DaggerProfileDistanceChartInjector.builder()
                .setComponent(appComponent)
                .build().onChartUpdated(this)
    }

    interface ChartListener {
        fun onChartUpdated(chart: ProfileDistanceChart)
    }

    companion object {

    }
}
