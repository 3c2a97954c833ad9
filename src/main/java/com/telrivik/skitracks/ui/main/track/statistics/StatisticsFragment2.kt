/*
 * Renders a track's statistics screen from a BaseTrackViewModel that a subclass supplies, binding
 * each of its LiveData values to a text view or to the profile chart. onCreate injects
 * dependencies. onViewCreated attaches the observers to the view lifecycle, then sets static
 * titles and a one-shot chart height check. Numeric values go through formatMetricValue, which
 * converts them using the current metricUnits flag and shows a dash placeholder on null. A unit
 * change relabels the units, asks the view model to recompute and redraws the chart, while the
 * subclass's alpine flag rewrites the row titles.
 */
package com.telrivik.skitracks.ui.main.track.statistics

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.telrivik.skitracks.R
import com.telrivik.skitracks.SkiTracksApplication
import com.telrivik.skitracks.ViewIds
import com.telrivik.skitracks.database.FacebookLogin
import com.telrivik.skitracks.di.component.AppComponent
import com.telrivik.skitracks.extensions.metersUsing as altitudeInUnits
import com.telrivik.skitracks.extensions.metersTo as distanceInUnits
import com.telrivik.skitracks.extensions.dpToPx
import com.telrivik.skitracks.extensions.format as formatDuration
import com.telrivik.skitracks.extensions.msTo as speedInUnits
import com.telrivik.skitracks.shared.ui.charts.ProfileDistanceChart

/**
 * Base Statistics Fragment
 *
 */
abstract class StatisticsFragment2 : Fragment() {

    /**
     * Built lazily by the subclass's createViewModel. In the shown code, the first access happens
     * in onViewCreated, which runs after inject has been called in onCreate.
     */
    protected val viewModel: BaseTrackViewModel by lazy {
        createViewModel()
    }

    /**
     * Each converter takes a raw value and the metric flag read from metricUnits, and returns the
     * value to display.
     */
    companion object {
        private val speedFormatter: (Double, Boolean) -> Double = Double::speedInUnits

        /**
         * Although it is named for altitude, it applies the metersTo extension, and
         * bindAltitudeValue uses it for the distance rows.
         */
        private val altitudeFormatter: (Double, Boolean) -> Double = Double::distanceInUnits

        private val wholeFormatter: (Double, Boolean) -> Double = Double::altitudeInUnits
    }

    /**
     * The alpine flag is passed to metricsMayHaveChanged before the titles are rewritten, so the
     * view model recomputes for the new mode on each emission.
     */
    private fun observeUnitTitles() {
        alpineLiveData().observe(viewLifecycleOwner, Observer {
            viewModel.metricsMayHaveChanged(it)
            updateActivityTitles(it)
        })
    }

    /**
     * The chart is looked up on each emission. A null list is ignored and leaves the chart
     * unchanged, an empty list clears it, and any other list is plotted.
     */
    private fun observeProfileChart() {
        viewModel.locations.observe(viewLifecycleOwner, Observer {
            val chart = requireView().findViewById<ProfileDistanceChart>(ViewIds.gv_sf_altitude_distance)
            if (it != null) {
                if (it.isNotEmpty()) chart.plotLocations(it)
                else chart.resetChart()
            }
        })
    }

    /**
     * A null duration leaves the text set earlier in initViews, which came from getTrackLength.
     */
    private fun observeDuration() {
        viewModel.duration.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                val duration = it.toDouble()
                requireView().findViewById<TextView>(ViewIds.tv_sf_duration_value).text = duration.formatDuration()
            }
        })
    }
    
    /**
     * Speeds show one decimal with the "---.-" placeholder. The three distance rows go through
     * bindAltitudeValue with "----.-". Vertical and altitude values are rounded to whole numbers
     * by observeSmallDistance, and the two altitude rows use views supplied by the subclass.
     */
    private fun observeStatistics() {
        bindSpeedValue(viewModel.maxSpeed, requireView().findViewById(ViewIds.tv_sf_max_speed_value))
        bindSpeedValue(viewModel.averageSpeed, requireView().findViewById(ViewIds.tv_sf_avg_speed_value))
        bindAltitudeValue(viewModel.distance, requireView().findViewById(ViewIds.tv_sf_distance_value))
        bindAltitudeValue(viewModel.ascentDistance, requireView().findViewById(ViewIds.tv_sf_ascent_distance_value))
        bindAltitudeValue(viewModel.totalDistance, requireView().findViewById(ViewIds.tv_sf_distance_total_value))
        viewModel.vertical.observeSmallDistance(requireView().findViewById(ViewIds.tv_sf_vertical_value))
        viewModel.verticalGain.observeSmallDistance(requireView().findViewById(ViewIds.tv_sf_vertical_ascent_value))
        viewModel.verticalTotal.observeSmallDistance(requireView().findViewById(ViewIds.tv_sf_vertical_bottom_value))
        viewModel.minAltitude.observeSmallDistance(getMinAltitudeView(), "-----")
        viewModel.maxAltitude.observeSmallDistance(getMaxAltitudeView(), "-----")
        // runStats is a flag and a number. When the flag is true, the number is shown bare, for
        // example 7 becomes "7". When it is false, the number gets a degree sign, so 7 becomes
        // "7°". A null pair sets the text to null.
        viewModel.runStats.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<TextView>(ViewIds.tv_sf_run_count).text = it?.let { stats ->
                if (stats.first) stats.second.toString()
                else String.format("%d°", stats.second)
            }
        })
        // A null slope shows "--". Otherwise it is rendered as whole degrees, so 23 becomes "23°".
        viewModel.maxSlope.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<TextView>(ViewIds.tv_sf_slope_value).text = it?.let { degrees -> String.format("%d°", degrees) } ?: "--"
        })
    }

    private fun observeUnitToggle() {
        // The unit flag is asserted non-null, so a null posted to metricUnits throws
        // here.
        viewModel.metricUnits.observe(viewLifecycleOwner, Observer { refreshUnits(it!!) })
    }

    /**
     * With a converter result of 12.34, "%.1f" gives "12.3". String.format uses the default
     * locale, so the decimal separator can be a comma.
     */
    private fun formatSpeedValue(view: TextView, value: Double?) = formatMetricValue(view, value, "%.1f", speedFormatter, "---.-")

    private fun formatAltitudeValue(view: TextView, value: Double?) = formatMetricValue(view, value, "%.1f", altitudeFormatter, "----.-")

    /**
     * The caller picks the placeholder. "%.0f" rounds, so a converted 1234.6 shows as "1235".
     */
    private fun formatWholeValue(view: TextView, value: Double?, emptyValue: String) = formatMetricValue(view, value, "%.0f", wholeFormatter, emptyValue)

    /**
     * The observer captures the view passed in at bind time, so the text view is not looked up
     * again on each update.
     */
    private fun bindSpeedValue(liveData: MutableLiveData<Double>, view: TextView) {
        liveData.observe(viewLifecycleOwner, Observer {
            formatSpeedValue(view, it)
        })
    }

    private fun bindAltitudeValue(liveData: MutableLiveData<Double>, view: TextView) {
        liveData.observe(viewLifecycleOwner, Observer {
            formatAltitudeValue(view, it)
        })
    }

    /**
     * Observation is tied to the fragment's view lifecycle. The default placeholder is "------" when
     * the caller passes none.
     */
    protected fun MutableLiveData<Double>.observeSmallDistance(textView: TextView, emptyValue: String = "------") {
        // The subclass can use this for its own LiveData. Each emission is converted with
        // wholeFormatter and the current metric flag.
        observe(viewLifecycleOwner, Observer {
            formatWholeValue(textView, it, emptyValue)
        })
    }

    /**
     * Null values skip conversion and show emptyValue. Otherwise the value is converted for the
     * current units and then formatted, so the unit flag is read at formatting time, not at bind
     * time.
     */
    private fun <T : Number> formatMetricValue(view: TextView, value: T?, format: String, converter: (T, Boolean) -> T, emptyValue: String) {
        view.text = value?.let {
            // Assumes metricUnits already holds a value; if any bound value arrives
            // before the unit flag is set, the non-null assertion throws.
            String.format(format, converter(it, viewModel.metricUnits.value!!))
        } ?: emptyValue
    }

    /**
     * Refresh all of the views in the Statistics Fragment to show appropriately
     *  converted values that take into account
     *  the unit change.
     *
     * @param isMetric Show the metric or imperial values
     */
    open fun refreshUnits(isMetric: Boolean) {
        // The label alphas are switched first. metricsMayHaveChanged is called without arguments
        // here, unlike the alpine observer, which passes its flag.
        updateUnitLabels(isMetric)
        viewModel.metricsMayHaveChanged()
        // The chart is cleared before the current locations are replotted with the new units. With
        // an empty or absent list it stays blank.
        requireView().findViewById<ProfileDistanceChart>(ViewIds.gv_sf_altitude_distance).resetChart()
        viewModel.locations.value?.let {
            if (it.isNotEmpty()) {
                requireView().findViewById<ProfileDistanceChart>(ViewIds.gv_sf_altitude_distance).plotLocations(it)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The application object must be a SkiTracksApplication, or the cast throws. The subclass
        // receives its component here, before any view is created.
        inject((context!!.applicationContext as SkiTracksApplication).component)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_statistics, container, false)
    }

    /**
     * All observers are registered against viewLifecycleOwner, so they are removed when the view
     * is destroyed. LiveData delivers values only once that lifecycle is started, which comes
     * after initViews has set the static texts.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeUnitToggle()
        observeStatistics()
        observeDuration()
        observeProfileChart()
        observeUnitTitles()
        initViews()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    protected open fun initViews() {
        // The chart's height is only known after layout. The listener removes itself on its first
        // callback, so adjustChartHeight runs once for each created view.
        requireView().findViewById<View>(ViewIds.item_pd_chart).viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                requireView().findViewById<View>(ViewIds.item_pd_chart).viewTreeObserver.removeOnGlobalLayoutListener(this)
                adjustChartHeight()
            }
        })
        // Seeds the duration text from the track length, before the duration LiveData delivers
        // anything.
        requireView().findViewById<TextView>(ViewIds.tv_sf_duration_value).text = viewModel.getTrackLength().formatDuration()
        // The same ascent title is applied to both the ascent distance row and the vertical ascent
        // row.
        val ascentText = "▲ ${getString(R.string.ascent_caps).uppercase()}"
        requireView().findViewById<TextView>(ViewIds.tv_sf_ascent_distance_title).text = ascentText
        requireView().findViewById<AppCompatTextView>(ViewIds.tv_sf_vertical_ascent_title).text = ascentText
        requireView().findViewById<AppCompatTextView>(ViewIds.tv_sf_slope_title).text = "◣ ${getString(R.string.slope_caps)}"
        requireView().findViewById<View>(ViewIds.item_gps_indicator).setOnClickListener {
            FacebookLogin.logIn(requireActivity())
        }
    }

    /**
     * Keeps the chart at a minimum height of 150dp. If the laid-out chart is shorter,
     * its bottom constraint is cleared and its height is set to that minimum.
     */
    protected open fun adjustChartHeight() {
        // For example, if dpToPx returns 300, a chart laid out at 240 px loses its bottom
        // constraint and is set to 300 px. A chart of 300 px or more is left untouched.
        val minChartHeight = 150.dpToPx()
        with(requireView().findViewById<View>(ViewIds.item_pd_chart)) {
            if (height < minChartHeight) {
                val constraintSet = ConstraintSet()
                // The constraints are cloned from the container, the chart's bottom link is
                // cleared, and the set is applied back to the same container. Otherwise the bottom
                // constraint could override the fixed height.
                constraintSet.clone(requireView().findViewById<ConstraintLayout>(ViewIds.cl_sf_container))
                constraintSet.clear(R.id.item_pd_chart, ConstraintSet.BOTTOM)
                constraintSet.applyTo(requireView().findViewById<ConstraintLayout>(ViewIds.cl_sf_container))
                layoutParams = layoutParams.apply {
                    height = minChartHeight
                }
            }
        }
    }

    /**
     * Update the alpha of the unit labels to easily indicate which units the
     * values are currently presented in for Altitude, Speed, and Distance.
     *
     * @param isMetric If metric units are currently enabled or not
     */
    private fun updateUnitLabels(isMetric: Boolean) {
        // The active unit system's labels get full alpha (1.0) and the other system's labels are
        // dimmed to 0.3. Speed, distance, vertical and altitude all switch together.
        if (isMetric) {
            requireView().findViewById<TextView>(ViewIds.tv_sf_speed_mph).alpha = 0.3f
            requireView().findViewById<TextView>(ViewIds.tv_sf_distance_mi).alpha = 0.3f
            requireView().findViewById<TextView>(ViewIds.tv_sf_vertical_ft).alpha = 0.3f
            requireView().findViewById<TextView>(ViewIds.tv_sf_altitude_ft).alpha = 0.3f
            requireView().findViewById<TextView>(ViewIds.tv_sf_speed_kmh).alpha = 1.0f
            requireView().findViewById<TextView>(ViewIds.tv_sf_distance_km).alpha = 1.0f
            requireView().findViewById<TextView>(ViewIds.tv_sf_vertical_m).alpha = 1.0f
            requireView().findViewById<TextView>(ViewIds.tv_sf_altitude_m).alpha = 1.0f
        } else {
            requireView().findViewById<TextView>(ViewIds.tv_sf_speed_kmh).alpha = 0.3f
            requireView().findViewById<TextView>(ViewIds.tv_sf_distance_km).alpha = 0.3f
            requireView().findViewById<TextView>(ViewIds.tv_sf_vertical_m).alpha = 0.3f
            requireView().findViewById<TextView>(ViewIds.tv_sf_altitude_m).alpha = 0.3f
            requireView().findViewById<TextView>(ViewIds.tv_sf_speed_mph).alpha = 1.0f
            requireView().findViewById<TextView>(ViewIds.tv_sf_distance_mi).alpha = 1.0f
            requireView().findViewById<TextView>(ViewIds.tv_sf_vertical_ft).alpha = 1.0f
            requireView().findViewById<TextView>(ViewIds.tv_sf_altitude_ft).alpha = 1.0f
        }
    }

    /**
     * This is called from the alpine observer. The alpine branch marks the skiing rows with "▼"
     * and labels the totals as total. The other branch labels the totals as descent and retitles
     * the runs row as slope, which matches runStats showing degrees when its flag is false.
     */
    protected open fun updateActivityTitles(alpine: Boolean) {
        // The alpine branch sets a title on tv_sf_vertical_ascent_title, and the other branch
        // leaves that view's text as it was.
        if (alpine) {
            requireView().findViewById<AppCompatTextView>(ViewIds.tv_sf_max_speed_title).text = "▼ ${getString(R.string.max_speed_caps)}"
            requireView().findViewById<AppCompatTextView>(ViewIds.tv_sf_avg_speed_title).text = "▼ ${getString(R.string.avg_caps)}"
            requireView().findViewById<AppCompatTextView>(ViewIds.tv_sf_distance_title).text = "▼ ${getString(R.string.ski_distance_caps)}"
            requireView().findViewById<TextView>(ViewIds.tv_sf_distance_total_title).text = getString(R.string.total_caps)
            requireView().findViewById<AppCompatTextView>(ViewIds.tv_sf_vertical_title).text = "▼ ${getString(R.string.ski_vertical_caps)}"
            requireView().findViewById<AppCompatTextView>(ViewIds.tv_sf_vertical_ascent_title).text = "▲ ${getString(R.string.ascent_caps).uppercase()}"
            requireView().findViewById<AppCompatTextView>(ViewIds.tv_sf_vertical_bottom_title).text = getString(R.string.total_caps)
            requireView().findViewById<AppCompatTextView>(ViewIds.tv_sf_runs_title).text = "▼ ${getString(R.string.runs_caps)}"
        } else {
            requireView().findViewById<AppCompatTextView>(ViewIds.tv_sf_max_speed_title).text = getString(R.string.max_speed_caps)
            requireView().findViewById<AppCompatTextView>(ViewIds.tv_sf_avg_speed_title).text = getString(R.string.avg_caps)
            requireView().findViewById<AppCompatTextView>(ViewIds.tv_sf_distance_title).text = getString(R.string.distance).uppercase()
            requireView().findViewById<TextView>(ViewIds.tv_sf_distance_total_title).text = "▼ ${getString(R.string.descent).uppercase()}"
            requireView().findViewById<AppCompatTextView>(ViewIds.tv_sf_vertical_title).text = getString(R.string.vertical).uppercase()
            requireView().findViewById<AppCompatTextView>(ViewIds.tv_sf_vertical_bottom_title).text = "▼ ${getString(R.string.descent).uppercase()}"
            requireView().findViewById<AppCompatTextView>(ViewIds.tv_sf_runs_title).text = "◢ ${getString(R.string.slope_caps)}"
        }
    }

    //region abstract
    abstract fun createViewModel(): BaseTrackViewModel

    /**
     * Called from onCreate with the application's component, before the view model is first used
     * in the shown code.
     */
    abstract fun inject(component: AppComponent)

    /**
     * Observed from onViewCreated; each value drives both metricsMayHaveChanged and
     * updateActivityTitles.
     */
    abstract fun alpineLiveData(): LiveData<Boolean>

    /**
     * These views receive the max and min altitude values with a "-----" placeholder.
     */
    abstract fun getMaxAltitudeView(): TextView

    abstract fun getMinAltitudeView(): TextView
    //endregion
}
