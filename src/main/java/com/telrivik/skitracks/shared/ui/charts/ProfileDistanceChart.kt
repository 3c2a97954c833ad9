/*
 * Draws an MPAndroidChart line chart of altitude against cumulative distance for a list of track
 * locations. The constructor injects the SettingsManager and then styles the chart and its axes.
 * Each plotLocations call rebuilds the single data set from the whole list, thinning the points,
 * smoothing altitude and converting units from the current unit subject value. The last plotted
 * list is kept so the chart can tell whether a new list continues the track or must reset. While
 * the chart is empty, onDraw sketches two bare axis lines instead.
 */
package com.telrivik.skitracks.shared.ui.charts

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.YAxis

import com.telrivik.skitracks.R
import com.telrivik.skitracks.SkiTracksApplication
import com.telrivik.skitracks.extensions.metersUsing as altitudeInUnits
import com.telrivik.skitracks.extensions.dpToPx
import com.telrivik.skitracks.extensions.distanceBetween
import com.telrivik.skitracks.extensions.metersTo as distanceInUnits
import com.telrivik.skitracks.dataobjects.CCTrackLocation
import com.telrivik.skitracks.di.component.AppComponent
import com.telrivik.skitracks.settings.SettingsManager
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet

@SuppressLint("ViewConstructor")
class ProfileDistanceChart : LineChart {

    @Suppress("unused")
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet? = null) : this(context, attrs, 0)

    /**
     * Property initializers run after the super call and before this body, so whiteColor and
     * gridColor are ready for the configure calls. Injection comes first because plotLocations
     * reads the lateinit settingsManager.
     */
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr : Int = 0) : super(context, attrs, defStyleAttr) {
        injectDependencies((context.applicationContext as SkiTracksApplication).appComponent)

        setupChart()

        configureXAxis()
        configureYAxis()
        configureRightAxis()
    }

    private val whiteColor = androidx.core.content.ContextCompat.getColor(context, R.color.whiteColor)
    private val gridColor = androidx.core.content.ContextCompat.getColor(context, R.color.chart_grid)

    private val axisPaint = Paint().apply {
        strokeWidth = 2.dpToPx().toFloat()
        color = whiteColor
    }

    /**
     * Lazy, so the insets use the laid-out size from the first empty draw; they are not recomputed
     * afterwards.
     */
    private val emptyAxisBottom by lazy { height - 45f }
    private val emptyAxisRight by lazy { width - 45f }

    lateinit var settingsManager: SettingsManager

    private var lineDataSet = createDataSet()

    private var lineData: LineData?= null

    private var trackLocations = mutableListOf<CCTrackLocation>()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (isEmpty()) {
            // Pixel coordinates: a vertical line at x=103 from y=45 down to the bottom inset, then
            // a horizontal line along the bottom.
            canvas.drawLine(103f, 45f, 103f, emptyAxisBottom, axisPaint)
            canvas.drawLine(103f, emptyAxisBottom, emptyAxisRight, emptyAxisBottom, axisPaint)
        }
    }

    /**
     * Builds an empty, filled cubic line set on the left axis, with point values and circles
     * hidden.
     */
    private fun createDataSet() : LineDataSet {
        val entries: MutableList<Entry> = ArrayList()

        return LineDataSet(entries, "").apply {
            setDrawValues(false)
            setColor(whiteColor)

            setDrawHorizontalHighlightIndicator(false)
            setAxisDependency(YAxis.AxisDependency.LEFT)
            setMode(LineDataSet.Mode.CUBIC_BEZIER)
            setCubicIntensity(0.1f)
            setLineWidth(3f)
            setDrawFilled(true)
            setFillColor(androidx.core.content.ContextCompat.getColor(context, R.color.chart_fill))
            setFillAlpha(190)
            setHighLightColor(whiteColor)

            setHighlightLineWidth(2f)
            setDrawCircles(false)
        }
    }

    private fun setupChart() {
        description = null
        legend.setEnabled(false)
        setDragEnabled(false)
        setScaleEnabled(false)
        setPinchZoom(false)
        setDoubleTapToZoomEnabled(false)
        setNoDataTextColor(whiteColor)
        marker = ProfileMarkerView(context)
        this.setNoDataText(null)
    }

    private fun configureRightAxis() {
        axisRight.setDrawLabels(false)
        axisRight.setDrawAxisLine(false)
        axisRight.setDrawGridLines(false)
    }

    private fun configureXAxis() {
        xAxis.setPosition(com.github.mikephil.charting.components.XAxis.XAxisPosition.BOTTOM)
        xAxis.setTextColor(whiteColor)
        xAxis.setAxisLineWidth(2f)
        xAxis.setLabelCount(5)
        xAxis.setDrawGridLines(true)
        xAxis.setGridLineWidth(0.5f)
        xAxis.setGridColor(gridColor)
        xAxis.enableGridDashedLine(2f, 2f, 0f)
        xAxis.setAxisLineColor(whiteColor)
    }

    private fun configureYAxis() {
        val yAxis = getAxis(YAxis.AxisDependency.LEFT)
        yAxis.setTextColor(whiteColor)
        yAxis.setAxisLineWidth(2f)
        yAxis.setLabelCount(4)
        yAxis.setDrawGridLines(true)
        yAxis.setGridLineWidth(0.5f)
        yAxis.setGridColor(gridColor)
        yAxis.enableGridDashedLine(2f, 2f, 0f)
        yAxis.setAxisLineColor(whiteColor)
        yAxis.setGranularity(10f)
        yAxis.setDrawAxisLine(true)
    }

    /**
     * Example: if the stored list spans timestamps 100..500, a new list spanning 100..600
     * continues it (no reset), while 100..400 or 120..600 triggers a reset. If either list is
     * empty, the result is false.
     */
    private fun shouldReset(trackLocations : List<CCTrackLocation>) : Boolean {
        return if (trackLocations.isNotEmpty() && this.trackLocations.isNotEmpty()) {
            this.trackLocations.first().timestamp != trackLocations.first().timestamp || this.trackLocations.last().timestamp > trackLocations.last().timestamp
        } else {
            false
        }
    }

    /**
     * Setting lineData to null makes the next plot wrap the fresh data set in a new LineData and
     * bind it to the chart.
     */
    fun resetChart() {
        clear()
        lineDataSet.clear()
        lineDataSet = createDataSet()
        lineData?.clearValues()
        lineData = null
        trackLocations.clear()
    }


    fun plotLocations(locations: List<CCTrackLocation>) {
        // An empty list clears the chart. A single-location list leaves the chart as it is unless
        // shouldReset fires.
        if (locations.isEmpty() || shouldReset(locations)) {
            resetChart()
        }

        if (locations.size >= 2) {
            lineDataSet.clear()
            var dist = 0.0
            var altitude = locations.first().altitude
            val pointsLimit = 320
            // only every step-th location becomes a chart entry
            val step = if (locations.size >= pointsLimit) (locations.size / pointsLimit) else 1
            var previousLoc: CCTrackLocation = locations.first()

            for (i in locations.indices) {
                val loc = locations[i]
                // Distance accumulates over every location, not just the sampled ones. The first
                // pass adds the distance from the first location to itself.
                dist += previousLoc.distanceBetween(loc, false)

                // The filter advances only on sampled indices. For example, a filtered 1000 m and
                // a reading of 1010 m give 1002 m.
                if (i % step == 0) {
                    // updated altitude using alpha filtering
                    altitude = 0.8f * altitude + (1 - 0.8f) * loc.altitude
                    // x is distance and y is altitude. The unit flag is read from the subject for
                    // each entry, where true means metric.
                    lineDataSet.addEntry(Entry(dist.distanceInUnits(settingsManager.getUnitsObservable().value == true).toFloat(), altitude.altitudeInUnits(settingsManager.getUnitsObservable().value == true).toFloat()))
                }

                previousLoc = loc
            }

            // Later calls reuse this LineData, since it still holds the same lineDataSet that was
            // just refilled.
            if (lineData == null) {
                lineData = LineData(lineDataSet)
                lineData?.run { data = this }
            }
            // Refreshes the data and then the chart so axis ranges are recomputed for the new
            // entries.
            data.notifyDataChanged()
            notifyDataSetChanged()

            // This copy is what shouldReset compares the next list against.
            trackLocations = locations.toMutableList()
        }

        // Runs even when nothing was plotted, so the empty-state axes appear after a reset.
        invalidate()
    }

    private fun injectDependencies(appComponent: AppComponent) {
        ProfileDistanceChartInjector.builder()
                .component(appComponent)
                .build().inject(this)
    }

    interface ChartInjector {
        fun inject(chart: ProfileDistanceChart)
    }

    companion object {

    }
}
