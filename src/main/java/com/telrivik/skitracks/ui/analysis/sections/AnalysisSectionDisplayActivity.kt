/*
 * Shows one track section passed in through the intent: its name, duration, distance, speeds,
 * slope and altitudes as text, plus an altitude-over-time graph and a speed-over-time graph. The
 * flow runs in a fixed order. onCreate builds the injection component and fills the text views
 * from the parcelled Configuration. It then registers this activity as load listener on both graph
 * views. onLoaded records which graph has reported, and when both have, it calls drawGraphs
 * exactly once. drawGraphs reads the section's locations from trackStorage, builds the shared axes
 * and both data series, and hands them to the graph views.
 */
package com.telrivik.skitracks.ui.analysis.sections

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import com.telrivik.graphs.AxisStyle
import com.telrivik.graphs.GraphData
import com.telrivik.graphs.LineStyle
import com.telrivik.graphs.SSGraphView
import com.telrivik.skitracks.R
import com.telrivik.skitracks.SkiTracksApplication
import com.telrivik.skitracks.TrackingActivity
import com.telrivik.skitracks.ViewIds
import com.telrivik.skitracks.dataobjects.ActivityType
import com.telrivik.skitracks.dataobjects.CCTrackSection
import com.telrivik.skitracks.dataobjects.SegmentKind
import com.telrivik.skitracks.extensions.METERS_PER_MILE
import com.telrivik.skitracks.extensions.altitudeInUnits
import com.telrivik.skitracks.extensions.distanceInUnits
import com.telrivik.skitracks.extensions.speedInUnits
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage
import com.telrivik.skitracks.utils.AppPreferences
import com.telrivik.skitracks.utils.AxisTickCalculator
import com.telrivik.skitracks.utils.DurationFormatter
import com.telrivik.skitracks.utils.TickCalculator
import com.telrivik.skitracks.utils.TimeFormats
import com.telrivik.skitracks.utils.common.TrackFilter

/**
 * The readiness flags and chartsDrawn are shared between onLoaded and drawGraphs, and the lazy
 * configuration properties are shared by every method here.
 */
class AnalysisSectionDisplayActivity
	: TrackingActivity(), SSGraphView.GraphLoadedListener {

	// Everything the screen needs about one section, packed into the launching intent by
	// createIntent.
	data class Configuration(
		val section: CCTrackSection,
		val activity: ActivityType,
		val timezone: Int
	) : Parcelable {
		override fun describeContents(): Int {
			return 0
		}

		/**
		 * Write order is section, activity name, timezone; createFromParcel reads the same three
		 * in the same order, so any change must be made in both places.
		 */
		override fun writeToParcel(out: Parcel, flags: Int) {
			section.writeToParcel(out, 0)
			// The enum travels by name and is restored with valueOf, which throws if the name read
			// back does not match a current constant.
			out.writeString(activity.name)
			out.writeInt(timezone)
		}

		companion object {
			/**
			 * JvmField exposes CREATOR as a static field, which is where the Android Parcelable
			 * machinery looks for a creator.
			 */
			@JvmField
			val CREATOR = ConfigurationCreator()
		}

		class ConfigurationCreator : Parcelable.Creator<Configuration> {
			override fun createFromParcel(source: Parcel): Configuration =
				Configuration(
					section = CCTrackSection.CREATOR.createFromParcel(source) as CCTrackSection,
					activity = ActivityType.valueOf(source.readString()!!),
					timezone = source.readInt()
				)

			override fun newArray(size: Int): Array<Configuration?> = arrayOfNulls(size)
		}
	}

	// Its single callback takes this activity itself, the same kind of call onCreate makes on the
	// injection component.
	interface ReadyListener {
		fun onReady(activity: AnalysisSectionDisplayActivity)
	}

	companion object {
		private const val ARG_CONFIGURATION =
			"arg.analysissectiondisplay.configuration"

		/**
		 * Use this to start the screen: the configuration property reads its value back under the
		 * same key.
		 */
		fun createIntent(context: Context, configuration: Configuration): Intent =
			Intent(context, AnalysisSectionDisplayActivity::class.java).putExtra(
				ARG_CONFIGURATION,
				configuration
			)
	}

	// Used only in drawGraphs, so it must be assigned before both graphs have reported loaded;
	// reading it unassigned throws.
	lateinit var trackStorage: LocalTrackStorage
	// Resolved on first access, from onCreate onward; if the extra is missing, the cast to the
	// non-null type throws.
	private val configuration: Configuration by lazy {
		intent.getParcelableExtra<Parcelable>(ARG_CONFIGURATION) as Configuration
	}
	private val section: CCTrackSection by lazy {
		configuration.section
	}
	private val activity: ActivityType by lazy {
		configuration.activity
	}

	// Set once both graphs are ready, so later load callbacks never draw the graphs a second time.
	private var chartsDrawn = false
	private var altitudeGraphReady = false
	private var speedGraphReady = false

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_analysis_display)

		// This runs before the graph listeners are registered, so whatever the component sets is
		// in place by the time onLoaded can trigger drawGraphs.
		val component = DaggerAnalysisSectionDisplayComponent.builder()
			.setAppComponent((application as SkiTracksApplication).component).build()
		component.onReady(this)

		// Alpine activities and the legacy interval sections show the stored name unchanged, and a
		// null name is allowed here. Otherwise the name must be non-null: alpine-type sections
		// swap the ski-run word for the descent word, and the rest swap the lift word for the
		// ascent word, with case-sensitive matching.
		if (activity.isAlpine() || section.legacyType == SegmentKind.DISTANCE_5
			|| section.legacyType == SegmentKind.DISTANCE_1 || section.legacyType == SegmentKind.TIME_INTERVAL_1HR) {
			val segmentName = findViewById<View>(ViewIds.analyisis_segment_name) as TextView
			segmentName.text = section.name
		} else if (section.type.isAlpine()) {
			val segmentName = findViewById<View>(ViewIds.analyisis_segment_name) as TextView
			segmentName.text = section.name!!.replace(
				getString(R.string.ski_run),
				getString(R.string.descent),
				false
			)
		} else {
			val segmentName = findViewById<View>(ViewIds.analyisis_segment_name) as TextView
			segmentName.text = section.name!!.replace(
				getString(R.string.lift),
				getString(R.string.ascent_caps),
				false
			)
		}

		val segmentDuration = findViewById<View>(ViewIds.segment_duration_value) as TextView
		segmentDuration.text = DurationFormatter.formatDuration(section.metrics.duration)

		val strLiftSlope = getString(R.string.lift_slope)
		var strSlope = getString(R.string.maximum_slope)
		val strM = getString(R.string.m)
		val strKm = getString(R.string.km)
		val strKmh = getString(R.string.kmh)
		val strFt = getString(R.string.ft)
		val strMi = getString(R.string.mi)
		val strMph = getString(R.string.mph_caps)

		val isMetric = AppPreferences.isMetricUnits()

		val maxSpeed = section.metrics.maxSpeed
		val speedVal = section.metrics.averageSpeed
		var distVal = section.metrics.distance
		// Distance values below are in metres; the unit length switches with the preference, so
		// the snapping follows the displayed unit.
		if (section.legacyType == SegmentKind.DISTANCE_1 || section.legacyType == SegmentKind.DISTANCE_5
			|| section.legacyType == SegmentKind.TIME_INTERVAL_1HR) {
			// Distance intervals snap to their nominal length (km or mile, as the sections were cut)
			// when within 500 of it; hourly intervals keep the measured distance
			val unitLength = if (isMetric) 1000.0 else METERS_PER_MILE
			if (section.legacyType == SegmentKind.TIME_INTERVAL_1HR) {
			} else if (section.legacyType == SegmentKind.DISTANCE_5) {
				// Anything over the nominal length is capped to it. Metric example: nominal 5000
				// m, measured 5200 gives 5000, 4620 gives 5000 (gap 380), and 4400 stays 4400 (gap
				// 600).
				if (distVal > 5 * unitLength) {
					distVal = 5 * unitLength
				} else if (5 * unitLength - distVal < 500) {
					distVal = 5 * unitLength
				}
			} else {
				if (distVal > unitLength) {
					distVal = unitLength
				} else if (unitLength - distVal < 500) {
					distVal = unitLength
				}
			}
			// Interval sections show the slope value under the lift-slope label instead of the
			// maximum-slope label.
			strSlope = strLiftSlope
		}

		val startAltitude = section.metrics.startAltitude
		val finishAltitude = section.metrics.finishAltitude
		// Stays null unless both altitudes are known; the vertical text then falls back to 0.0.
		var vertical: Double? = null
		if (startAltitude != null && finishAltitude != null) {
			vertical = finishAltitude - startAltitude
		}

		val maxSlope = section.metrics.maxSlope
		val segmentMaxSlope = findViewById<View>(ViewIds.segment_max_slope_value) as TextView
		// Rounded to whole degrees, followed by the degree sign.
		segmentMaxSlope.text = String.format("%.0f%s", maxSlope, "\u00B0")
		val segmentMaxSlopeLabel = findViewById<View>(ViewIds.segment_max_slope) as TextView
		segmentMaxSlopeLabel.text = strSlope

		val altitudeUnits: String
		val speedUnits: String
		val distanceUnits: String
		if (isMetric) {
			altitudeUnits = " $strM"
			distanceUnits = " $strKm"
			speedUnits = " $strKmh"
		} else {
			altitudeUnits = " $strFt"
			distanceUnits = " $strMi"
			speedUnits = " $strMph"
		}

		// The metric values are converted by the unit helpers before formatting, so the stored
		// metrics stay in one unit system.
		val strMaxSpeed: String = String.format("%.2f %s", speedInUnits(maxSpeed, isMetric), speedUnits)
		val strSpeed: String = String.format("%.2f %s", speedInUnits(speedVal, isMetric), speedUnits)
		val strDist: String = String.format("%.2f %s", distanceInUnits(distVal, isMetric), distanceUnits)
		val strVertical: String = String.format(
			"%.1f %s",
			if (vertical != null) altitudeInUnits(vertical, isMetric) else 0.0,
			altitudeUnits
		)
		val strStartAlt: String = String.format(
			"%.1f %s",
			if (startAltitude != null) altitudeInUnits(startAltitude, isMetric) else null,
			altitudeUnits
		)
		val strFinishAlt: String = String.format(
			"%.1f %s",
			if (finishAltitude != null) altitudeInUnits(finishAltitude, isMetric) else null,
			altitudeUnits
		)

		(findViewById<View>(ViewIds.segment_max_speed_value) as TextView).text = strMaxSpeed
		(findViewById<View>(ViewIds.segment_avg_speed_value) as TextView).text = strSpeed
		(findViewById<View>(ViewIds.segment_distance_value) as TextView).text = strDist
		(findViewById<View>(ViewIds.segment_vertical_value) as TextView).text = strVertical
		(findViewById<View>(ViewIds.segment_start_altitude_value) as TextView).text = strStartAlt
		(findViewById<View>(ViewIds.segment_finish_altitude_value) as TextView).text = strFinishAlt

		(findViewById<View>(ViewIds.segment_altitude_graph) as SSGraphView).setListener(this)
		(findViewById<View>(ViewIds.segment_altitude_graph) as SSGraphView).timezone = configuration.timezone
		(findViewById<View>(ViewIds.segment_altitude_graph) as SSGraphView).graphType = SSGraphView.GraphType.CUSTOM
		(findViewById<View>(ViewIds.segment_speed_graph) as SSGraphView).setListener(this)
		(findViewById<View>(ViewIds.segment_speed_graph) as SSGraphView).timezone = configuration.timezone
		(findViewById<View>(ViewIds.segment_speed_graph) as SSGraphView).graphType = SSGraphView.GraphType.CUSTOM
	}

	// Identifies the caller by comparing it with the two graph views looked up by id; any other
	// view only triggers the readiness check. Both flags must be set before drawing, and
	// chartsDrawn keeps repeated callbacks from redrawing.
	override fun onLoaded(view: SSGraphView) {
		when (view) {
			findViewById<View>(ViewIds.segment_altitude_graph) as SSGraphView -> {
				this.altitudeGraphReady = true
			}
			findViewById<View>(ViewIds.segment_speed_graph) as SSGraphView -> {
				this.speedGraphReady = true
			}
		}

		if (altitudeGraphReady && speedGraphReady && !chartsDrawn) {
			chartsDrawn = true
			drawGraphs()
		}
	}

	private fun drawGraphs() {
		// Does nothing unless onLoaded has already marked the charts as drawn, so a direct call
		// too early has no effect.
		if (!chartsDrawn) return

		val isMetric = AppPreferences.isMetricUnits()

		val strM = getString(R.string.m)
		var strSpeedUnits = getString(R.string.kmh)
		val strFt = getString(R.string.ft)
		val strMph = getString(R.string.mph_caps)
		val strAltitude = getString(R.string.altitude)
		val strWord = getString(R.string.speed)

		// One X-axis object is given to both graphs, so its tick values computed below apply to
		// both. Sizes are converted from sp or dp to pixels with the app's display metrics.
		val graphXAxis = AxisStyle().apply {
			type = AxisStyle.AxisType.TIME
			label = TimeFormats.formatDateShort(section.startTime, configuration.timezone.toDouble())
			labelSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13f, SkiTracksApplication.getAppContext().resources.displayMetrics)
			textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13f, SkiTracksApplication.getAppContext().resources.displayMetrics)
			scale = 0.0
			setOffsetAndWidth(
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9f, SkiTracksApplication.getAppContext().resources.displayMetrics),
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, SkiTracksApplication.getAppContext().resources.displayMetrics)
			)
		}

		// Speed and altitude units default to metric and are switched together when imperial units
		// are selected.
		var altitudeUnits = strM
		if (!isMetric) {
			strSpeedUnits = strMph
			altitudeUnits = strFt
		}

		val graphYAltitudeAxis = AxisStyle().apply {
			label = "$strAltitude ($altitudeUnits)"
			labelSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13f, SkiTracksApplication.getAppContext().resources.displayMetrics)
			textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13f, SkiTracksApplication.getAppContext().resources.displayMetrics)
			scale = 0.05
			setOffsetAndWidth(
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9f, SkiTracksApplication.getAppContext().resources.displayMetrics),
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, SkiTracksApplication.getAppContext().resources.displayMetrics)
			)
			setTickDimensions(
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, SkiTracksApplication.getAppContext().resources.displayMetrics),
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, SkiTracksApplication.getAppContext().resources.displayMetrics)
			)
		}

		val graphYSpeedAxis = AxisStyle().apply {
			label = "$strWord ($strSpeedUnits)"
			labelSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13f, SkiTracksApplication.getAppContext().resources.displayMetrics)
			textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13f, SkiTracksApplication.getAppContext().resources.displayMetrics)
			scale = 0.05
			// Only the speed axis forces zero into its range; the altitude axis fits to the data,
			// with the same scale value.
			includeZero = true
			setOffsetAndWidth(
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9f, SkiTracksApplication.getAppContext().resources.displayMetrics),
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, SkiTracksApplication.getAppContext().resources.displayMetrics)
			)
			setTickDimensions(
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, SkiTracksApplication.getAppContext().resources.displayMetrics),
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, SkiTracksApplication.getAppContext().resources.displayMetrics)
			)
		}

		// The altitude and speed styles match except for the paired line colour arguments.
		val altitudeGraphView = findViewById<View>(ViewIds.segment_altitude_graph) as SSGraphView
		altitudeGraphView.setStyle(
			LineStyle(
				true,
				0x29ffffff,
				0,
				true,
				-0xffff01,
				0,
				-0xffff01,
				true,
				Color.GRAY,
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, SkiTracksApplication.getAppContext().resources.displayMetrics),
				true
			)
		)
		altitudeGraphView.setAxes(graphXAxis, graphYAltitudeAxis)

		val speedGraphView = findViewById<View>(ViewIds.segment_speed_graph) as SSGraphView
		speedGraphView.setStyle(
			LineStyle(
				true,
				0x29ffffff,
				0,
				true,
				-0x10000,
				0,
				-0x10000,
				true,
				Color.GRAY,
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, SkiTracksApplication.getAppContext().resources.displayMetrics),
				true
			)
		)
		speedGraphView.setAxes(graphXAxis, graphYSpeedAxis)

		// Locations for the section's segment, limited by TrackFilter to the span from the section
		// start to start plus duration.
		val locations = TrackFilter.filterLocations(
			trackStorage.getTrackLocationsForSegment(section.segmentId),
			section.startTime, section.startTime + section.metrics.duration
		)

		if (locations.isNotEmpty()) {
			val altitudeData = GraphData()
			val altitudeArray = ArrayList<Double>()
			val speedData = GraphData()
			val speedArray = ArrayList<Double>()
			val timeArray = ArrayList<Double>()

			// Parallel lists: the same index holds one location's timestamp, speed and altitude,
			// already converted to display units.
			for (trkLoc in locations) {
				timeArray.add(trkLoc.timestamp)
				speedArray.add(speedInUnits(trkLoc.velocity, isMetric))
				altitudeArray.add(altitudeInUnits(trkLoc.altitude, isMetric))
			}
			if (speedArray.size > 0 && altitudeArray.size > 0) {
				altitudeData.xValues = timeArray
				altitudeData.yValues = altitudeArray
				speedData.xValues = timeArray
				speedData.yValues = speedArray

				// The larger of the two maxima sizes the left label area, and both graphs get that
				// margin, so their plot areas line up. For example, an altitude maximum of 2450
				// against a speed maximum of 62 measures with 2450.
				val maxValue = if (altitudeData.yMax!! > speedData.yMax!!) altitudeData.yMax!! else speedData.yMax!!
				val side = SSGraphView.measureLabelWidth(graphYAltitudeAxis, maxValue, altitudeGraphView.style)
				altitudeGraphView.setLeftMargin(side)
				speedGraphView.setLeftMargin(side)

				// Both graphs get the bottom margin measured from the shared X axis.
				val height = SSGraphView.measureBottomMargin(graphXAxis, altitudeGraphView.style)
				altitudeGraphView.setBottomMargin(height)
				speedGraphView.setBottomMargin(height)

				// Labelled ticks are capped at 5, while the grid lines come from the same range
				// without that limit.
				graphYAltitudeAxis.setTickValues(TickCalculator.majorTicksLimited(
					altitudeData.yMin,
					altitudeData.yMax,
					graphYAltitudeAxis.includeZero,
					graphYAltitudeAxis.scale,
					5
				))

				graphYAltitudeAxis.setGridValues(TickCalculator.majorTicks(
					altitudeData.yMin,
					altitudeData.yMax,
					graphYAltitudeAxis.includeZero,
					graphYAltitudeAxis.scale
				))

				// With more than two ticks, the spacing between the first two is kept as
				// formatSample, the sample value for the labels' format.
				if (graphYAltitudeAxis.tickValues.size > 2) {
					graphYAltitudeAxis.formatSample =
						graphYAltitudeAxis.tickValues[1] - graphYAltitudeAxis.tickValues[0]
				}

				graphYSpeedAxis.setTickValues(TickCalculator.majorTicksLimited(
					speedData.yMin,
					speedData.yMax,
					graphYSpeedAxis.includeZero,
					graphYSpeedAxis.scale,
					5
				))
				graphYSpeedAxis.setGridValues(TickCalculator.majorTicks(
					speedData.yMin,
					speedData.yMax,
					graphYSpeedAxis.includeZero,
					graphYSpeedAxis.scale
				))

				if (graphYSpeedAxis.tickValues.size > 2) {
					graphYSpeedAxis.formatSample = graphYSpeedAxis.tickValues[1] - graphYSpeedAxis.tickValues[0]
				}

				// Time ticks come from the altitude series' X range; the speed series uses the
				// same time list, so its range is identical.
				graphXAxis.setTickValues(AxisTickCalculator.calculateAxisValues(
					altitudeData.xMin!!,
					altitudeData.xMax!!,
					1,
					5
				))

				// When every speed is zero and no tick was produced, a single tick at 0 is added
				// so the speed axis still gets a label.
				if (speedData.yMax!! == 0.0 && graphYSpeedAxis.tickValues.size == 0) {
					graphYSpeedAxis.tickValues.add(speedData.yMax!!)
				}

				// Data is attached last, after margins, styles and tick values are set on both
				// views.
				altitudeGraphView.setDataSource(altitudeData)
				speedGraphView.setDataSource(speedData)
			} else {
				altitudeGraphView.setDataSource(null)
				speedGraphView.setDataSource(null)
			}
		} else {
			(findViewById<View>(ViewIds.segment_altitude_graph) as SSGraphView).setDataSource(null)
			(findViewById<View>(ViewIds.segment_speed_graph) as SSGraphView).setDataSource(null)
		}
	}
}
