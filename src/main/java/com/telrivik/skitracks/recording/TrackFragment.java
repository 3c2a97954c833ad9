/*
 * Shows the live statistics of the session's current track: name, description, speeds, distances,
 * verticals, altitude, position, elapsed time, an altitude-over-distance graph and an activity
 * icon. It registers with SessionManager for recording events, becomes the current SkiTrack's
 * listener for location and stats updates, and learns from the graph view when that view can take
 * data. Graph points are appended incrementally to a cached GraphData, with the running distance
 * and smoothed altitude kept in fields between calls. A once-per-second runnable refreshes the
 * duration while recording and asks the hosting TrackingActivity to stop when the session reaches
 * RISING.
 */
package com.telrivik.skitracks.recording;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.telrivik.graphs.AxisType;
import com.telrivik.graphs.GraphAxis;
import com.telrivik.graphs.GraphData;
import com.telrivik.graphs.GraphListener;
import com.telrivik.graphs.GraphStyle;
import com.telrivik.graphs.SSGraphView;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.model.ActivityType;
import com.telrivik.skitracks.model.SkiTrack;
import com.telrivik.skitracks.model.TrackDataListener;
import com.telrivik.skitracks.model.TrackPoint;
import com.telrivik.skitracks.model.TrackStats;
import com.telrivik.skitracks.singletons.AppSettings;
import com.telrivik.skitracks.singletons.RecordingListener;
import com.telrivik.skitracks.singletons.RecordingState;
import com.telrivik.skitracks.singletons.SessionManager;
import com.telrivik.skitracks.singletons.SkiTracksApplication;
import com.telrivik.skitracks.utils.AxisScaler;
import com.telrivik.skitracks.utils.DistanceUtils;
import com.telrivik.skitracks.utils.DurationFormatter;
import com.telrivik.skitracks.utils.FontFitTextView;
import com.telrivik.skitracks.utils.UnitConverter;
import com.telrivik.skitracks.utils.UnitSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TrackFragment extends Fragment implements GraphListener, TrackDataListener, RecordingListener {

    /**
     * Height of 90 dp in pixels, computed once at class load from the application context's
     * display metrics.
     */
    public static final float panelHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, SkiTracksApplication.getAppContext().getResources().getDisplayMetrics());
    public FontFitTextView trackName;
    TextView speedValue, avgSpeedValue, distanceValue, ascentValue, verticalValue, ascent2Value, totalVerticalValue, totalAscentValue, altitudeValue, maxAltValue, minAltValue, runsValue, slopeValue, durationValue;
    private TextView latValue, lonValue, mphLabel, kmhLabel, milesLabel, kilometreLabel, feetLabel, metreLabel, feet2Label, metre2Label;
    FontFitTextView trackDescription;
    private ImageButton trackDetailsButton;
    public SSGraphView graphView;
    public GraphStyle graphStyle;
    public GraphAxis altitudeAxis, distanceAxis;
    /**
     * isMetric remembers the unit system the cached graph values were built in, so updateGraph can
     * rebuild them after a switch. graphLoaded turns true on the first onGraphLoaded and gates
     * pushing data to the view.
     */
    private boolean isMetric = false, graphLoaded;
    /**
     * Cumulative distance in metres along the track, carried between updateGraph calls so appended
     * points continue from the last plotted one. It is reset whenever a build starts at index 0.
     */
    private double distance;
    /**
     * Holds the exponentially smoothed altitude in metres that becomes each graph y value, carried
     * across calls like distance.
     */
    private double smoothedSpeed;

    /**
     * Cached x (distance) and y (smoothed altitude) values shown in graphView. Null means the next
     * updateGraph starts a fresh set, which refreshGraph(true) forces.
     */
    private GraphData graphData;

    /**
     * Filled by ButterKnife.inject in onCreateView. onCreateView sets the fixed ascent and slope
     * titles, and updateUnitLabels rewrites the others per activity type.
     */
    @InjectView(R.id.tv_t_distance_title)
    TextView mTVDistanceTitle;
    @InjectView(R.id.tv_t_bottom_distance_title)
    TextView mTVDistanceBottomTitle;
    @InjectView(R.id.tv_t_vertical_title)
    TextView mTVVerticalTitle;
    @InjectView(R.id.tv_t_bottom_vertical_title)
    TextView mTVVerticalBottomTitle;
    @InjectView(R.id.tv_t_runs_title)
    TextView mTVRunsTitle;
    @InjectView(R.id.tv_t_slope_title)
    TextView mTVSlopeTitle;
    @InjectView(R.id.tv_t_ascent_distance_title)
    TextView mTVDistanceAscentTitle;
    @InjectView(R.id.tv_t_ascent_vertical_title)
    TextView mTVVerticalAscentTitle;
    @InjectView(R.id.tv_t_max_speed_title)
    TextView mTVMaxSpeedTitle;
    @InjectView(R.id.tv_t_avg_speed_title)
    TextView mTVAvgSpeedTitle;

    /**
     * Slope mode marks the main figures as downhill-only with a down triangle and labels the
     * bottom rows as totals. Non-slope mode shows plain overall titles and labels the bottom rows
     * as descent. In non-slope mode the runs title becomes a slope title, because onStatsUpdated
     * then puts reverseSlope degrees in that cell.
     */
    private void updateUnitLabels(boolean slope)
    {
        if (slope)
        {
            mTVMaxSpeedTitle.setText(String.format("\u25BC %s", getString(R.string.maxspeed)));
            mTVAvgSpeedTitle.setText(String.format("\u25BC %s", getString(R.string.avg)));
            mTVDistanceTitle.setText(String.format("\u25BC %s", getString(R.string.skidistance)));
            mTVDistanceBottomTitle.setText(getString(R.string.total));
            mTVVerticalTitle.setText(String.format("\u25BC %s", getString(R.string.skivertical)));
            mTVVerticalAscentTitle.setText(String.format("\u25B2 %s", getString(R.string.ascent).toUpperCase()));
            mTVVerticalBottomTitle.setText(getString(R.string.total));
            mTVRunsTitle.setText(String.format("\u25BC %s", getString(R.string.runs)));
        }
        else
        {
            mTVMaxSpeedTitle.setText(getString(R.string.maxspeed));
            mTVAvgSpeedTitle.setText(getString(R.string.avg));
            mTVDistanceTitle.setText(getString(R.string.distance).toUpperCase());
            mTVDistanceBottomTitle.setText(String.format("\u25BC %s", getString(R.string.descent).toUpperCase()));
            mTVVerticalTitle.setText(getString(R.string.vertical).toUpperCase());
            mTVVerticalBottomTitle.setText(String.format("\u25BC %s", getString(R.string.descent).toUpperCase()));
            mTVRunsTitle.setText(String.format("\u25E2 %s", getString(R.string.slope)));
        }

        // Requires a current track. For a new track the cached graph data is dropped and the view
        // is handed null until updateGraph fills it again.
        refreshGraph(SessionManager.getInstance().getCurrentTrack().isNew());
    }

    /**
     * Built with no looper argument, so it posts to the looper of the thread constructing the
     * fragment. onDestroy sets it to null after cancelling the ticker.
     */
    Handler handler = new Handler();
    /**
     * The single ticker instance. removeCallbacks only cancels posts of this same object, so every
     * scheduling path reuses it.
     */
    private Runnable updateRunnable = new UpdateRunnable(this);

    /**
     * Duration ticker. Each run rewrites the elapsed time, then either reposts itself one second
     * later or, when the session state is RISING, requests a stop and ends the chain by not
     * reposting.
     */
    private class UpdateRunnable implements Runnable {

        WeakReference<TrackFragment> ref;
        public UpdateRunnable(TrackFragment trackFragment) {
            ref = new WeakReference<>(trackFragment);
        }

        @Override
        public void run() {
            TrackFragment f = ref.get();
            if (f != null)
            {
                // durationValue is null before onCreateView and after onDestroy, so the tick skips
                // the label then.
                if (durationValue != null) {
                    durationValue.setText(DurationFormatter.format(SessionManager.getInstance().getDuration()));
                }

                if (SessionManager.getInstance().state == RecordingState.RISING) {
                    if (SkiTracksApplication.debugEnabled) {

                        Log.d("Track Fragment", "Requesting stop");
                    }
                    // With no repost here, the ticker stays off until startUpdates, onAttach or
                    // onRecordingStarted posts it again.
                    f.onStopRequested();
                } else
                    handler.postDelayed(updateRunnable, 1000);
            }
        }
    }


    /*
    * General Fragment Methods
    * */
    public void startUpdates() {
        // Re-registers for session events, refreshes the duration and graph, and appends any
        // points recorded meanwhile. The ticker starts only in RECORDING. Cancelling first leaves
        // exactly one pending post, so calling this twice does not double the tick rate.
        SessionManager.getInstance().addListener(this);

        if (durationValue != null) {
            durationValue.setText(DurationFormatter.format(SessionManager.getInstance().getDuration()));
        }
        refreshGraph(SessionManager.getInstance().getCurrentTrack().isNew());
        updateGraph();

        // Only update duration if recording
        if (SessionManager.getInstance().state == RecordingState.RECORDING) {
            handler.removeCallbacks(updateRunnable);
            handler.postDelayed(updateRunnable, 1000);
        }
    }

    /**
     * Cancellation is tied to RECORDING, the same condition under which startUpdates posts the
     * ticker.
     */
    public void stopUpdates() {
        SessionManager.getInstance().removeListener();

        // Only update duration if recording
        if (SessionManager.getInstance().state == RecordingState.RECORDING) {
            handler.removeCallbacks(updateRunnable);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        // Runs before onCreateView, so on a first attach durationValue and graphView are still
        // null. Only the listener and ticker steps take effect.
        super.onAttach(activity);
        SessionManager.getInstance().addListener(this);

        if (durationValue != null) {
            durationValue.setText(DurationFormatter.format(SessionManager.getInstance().getDuration()));
        }
        refreshGraph(SessionManager.getInstance().getCurrentTrack().isNew());

        // Only update duration if recording
        if (SessionManager.getInstance().state == RecordingState.RECORDING) {
            handler.removeCallbacks(updateRunnable);
            handler.postDelayed(updateRunnable, 1000);
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.track_frag_scroll_layout, container, false);
        // Must come before the title setup below, because the injected mTV fields are null until
        // this binds them.
        ButterKnife.inject(this, rootView);

        mTVSlopeTitle.setText(String.format("\u25E3 %s", getString(R.string.slope)));
        mTVDistanceAscentTitle.setText(String.format("\u25B2 %s", getString(R.string.ascent).toUpperCase()));
        mTVVerticalAscentTitle.setText(String.format("\u25B2 %s", getString(R.string.ascent).toUpperCase()));

        trackName = (FontFitTextView) rootView.findViewById(R.id.trackName);
        // Assumes the session already has a current track when the view is built.
        trackName.setText(SessionManager.getInstance().getCurrentTrack().name);

        trackDescription = (FontFitTextView) rootView.findViewById(R.id.trackDescription);
        trackDescription.setText(SessionManager.getInstance().getCurrentTrack().description);

        speedValue = (TextView) rootView.findViewById(R.id.speedValueLbl);
        avgSpeedValue = (TextView) rootView.findViewById(R.id.avgValueLbl);
        distanceValue = (TextView) rootView.findViewById(R.id.distanceValueLbl);
        ascentValue = (TextView) rootView.findViewById(R.id.ascentValueLbl);
        verticalValue = (TextView) rootView.findViewById(R.id.verticalValueLbl);
        ascent2Value = (TextView) rootView.findViewById(R.id.ascent2ValueLbl);
        totalVerticalValue = (TextView) rootView.findViewById(R.id.totalVerticalValueLbl);
        totalAscentValue = (TextView) rootView.findViewById(R.id.totalAscentValueLbl);
        altitudeValue = (TextView) rootView.findViewById(R.id.altitudeValueLbl);
        maxAltValue = (TextView) rootView.findViewById(R.id.maxAltValueLbl);
        minAltValue = (TextView) rootView.findViewById(R.id.minAltValueLbl);
        runsValue = (TextView) rootView.findViewById(R.id.runsValueLbl);
        slopeValue = (TextView) rootView.findViewById(R.id.slopeValueLbl);
        durationValue = (TextView) rootView.findViewById(R.id.durationValueLbl);

        double elapsed = SessionManager.getInstance().getDuration();
        // With no elapsed time yet, the label shows the placeholder string rather than a formatted
        // zero.
        if (elapsed > 0)
        	durationValue.setText(DurationFormatter.format(elapsed));
        else
        	durationValue.setText(getActivity().getResources().getString(R.string.durationplaceholder));

        latValue = (TextView) rootView.findViewById(R.id.latValueLbl);
        lonValue = (TextView) rootView.findViewById(R.id.lonValueLbl);

        mphLabel = (TextView) rootView.findViewById(R.id.mphLbl);
        kmhLabel = (TextView) rootView.findViewById(R.id.kmhLbl);
        kilometreLabel = (TextView) rootView.findViewById(R.id.kilometreLbl);
        milesLabel = (TextView) rootView.findViewById(R.id.milesLbl);
        feetLabel = (TextView) rootView.findViewById(R.id.feetLbl);
        metreLabel = (TextView) rootView.findViewById(R.id.metreLbl);
        feet2Label = (TextView) rootView.findViewById(R.id.feet2Lbl);
        metre2Label = (TextView) rootView.findViewById(R.id.metre2Lbl);

        // Graph Init
        graphStyle = new GraphStyle(false, SkiTracksApplication.getAppContext().getResources().getColor(R.color.skitracks_blue), Color.TRANSPARENT, true, 0xff3a45ad, 0xff3a45ad, Color.WHITE, true, Color.WHITE, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, SkiTracksApplication.getAppContext().getResources().getDisplayMetrics()), false);

        graphView = (SSGraphView) rootView.findViewById(R.id.altitude_distance_graph_view);
        // Registering here lets onGraphLoaded arrive. Until it does, updateGraph fills graphData
        // without pushing it, because graphLoaded is still false.
        graphView.setListener(this);
        graphView.setStyle(graphStyle);
        // Builds the axes, attaches them when the view has no horizontal axis yet, and loads the
        // track points already recorded.
        updateGraph();

        // Update unit labels
        animateUnitLabels();

        // Image Button on Track Details.
        trackDetailsButton = (ImageButton) rootView.findViewById(R.id.trackDetailsBtn);

        // Update activity icon based on the selected activity type.
        updateActivityIcon();

        // Update Graph
        refreshGraph(AppSettings.getInstance().shouldResetGraph());

        // trackDetailsButton is found before updateActivityIcon runs, because that method sets the
        // icon and the activity-specific titles only when the button is non-null. The last refresh
        // discards the cached graph when AppSettings asks for a reset.
        return rootView;
    }

    @Override
    public void onDestroy() {
        SkiTrack track = SessionManager.getInstance().getCurrentTrack();
        if (track != null)
            track.clearListener();

        // Stop Handlers
        handler.removeCallbacks(updateRunnable);
        // Cancelled just above while both still exist, because removeCallbacks needs this handler
        // and the same updateRunnable instance.
        handler = null;
        SessionManager.getInstance().removeListener();

        // Clean up objects
        trackName = null;
        // Dropping the views and graph objects stops this fragment from keeping the destroyed
        // layout reachable. Later callbacks depend on their null checks, such as speedValue in
        // onStatsUpdated and durationValue in the ticker.
        trackDescription = null;
        speedValue = null;
        avgSpeedValue = null;
        distanceValue = null;
        ascentValue = null;
        totalVerticalValue = null;
        totalAscentValue = null;
        altitudeValue = null;
        maxAltValue = null;
        minAltValue = null;
        runsValue = null;
        slopeValue = null;
        durationValue = null;
        latValue = null;
        lonValue = null;
        mphLabel = null;
        kmhLabel = null;
        milesLabel = null;
        kilometreLabel = null;
        metreLabel = null;
        feetLabel = null;
        feet2Label = null;
        metre2Label = null;
        trackDetailsButton = null;
        graphView = null;
        altitudeAxis = null;
        distanceAxis = null;
        graphStyle = null;
        graphData = null;
        updateRunnable = null;

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        updateGraph();    // Update the graph on resume in case the units have changed between imperial and metric
        super.onResume();
    }

    @Override
    public void onStart() {
		// Becomes the current track's listener so location and stats updates reach this fragment,
		// and reloads the graph, resetting it when the track is new.
		SkiTrack track = SessionManager.getInstance().getCurrentTrack();
        if (track != null)
        {
            track.setListener(this);
            refreshGraph(track.isNew());
        }
		
        SessionManager.getInstance().addListener(this);


        // Update unit labels
        animateUnitLabels();

        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * reset true discards the cached points, so the next updateGraph rebuilds them from the first
     * track point. Either way the view gets the current graphData, which may be null. Before
     * onCreateView and after onDestroy graphView is null and nothing happens.
     */
    public void refreshGraph(boolean reset)
    {
        if (graphView != null) {

            if (reset) {
                graphData = null;
            }

            graphView.setDataSource(graphData);
        }
    }

    /*
    * Recording Listener Methods
    * */
    @Override
    public void onStopRequested() {
        ((TrackingActivity) getActivity()).stopRecording();
    }

    @Override
    public void onRecordingStarted() {

        // Start the handler for updating duration
        handler.removeCallbacks(updateRunnable);
        // Cancelling before posting means a repeated start never leaves two tickers running.
        handler.postDelayed(updateRunnable, 1000);
    }

    @Override
    public void onRecordingPaused() {

        // Stop the handler for updating duration
        handler.removeCallbacks(updateRunnable);
    }

    /**
     * Carries a message to the hosting TrackingActivity on the main thread. The weak reference
     * lets the fragment be collected while the post is pending, and in that case the message is
     * dropped.
     */
    public static class ShowMessageRunnable implements Runnable
    {
        private WeakReference<TrackFragment> ref;
        private String message;

        public ShowMessageRunnable(TrackFragment trackFragment, String message)
        {
            ref = new WeakReference<>(trackFragment);
            this.message = message;
        }
        @Override
        public void run() {
            TrackFragment f = ref.get();
            if (f != null)
            {
                ((TrackingActivity)f.getActivity()).showMessage(message);
            }
        }
    }

    @Override
    public void showError(String error) {

        // Posting to the main looper lets callers on any thread report an error, which is then
        // shown on the UI thread.
        new Handler(Looper.getMainLooper()).post(new ShowErrorRunnable(this, error));
    }

    /**
     * Follows the ShowMessageRunnable pattern but forwards to TrackingActivity.showError.
     */
    private static class ShowErrorRunnable implements Runnable
    {
        private WeakReference<TrackFragment> ref;
        private String error;

        public ShowErrorRunnable(TrackFragment trackFragment, String error)
        {
            ref = new WeakReference<>(trackFragment);
            this.error = error;
        }

        @Override
        public void run() {
            TrackFragment f = ref.get();
            if (f != null)
            {
                ((TrackingActivity)f.getActivity()).showError(error);
            }
        }
    }
	
	/*
	 * Track Data Listener Methods
	 */
	@Override
    public void onLocationChanged(Location currentLocation)
    {
        // A null location is ignored, and the labels keep their last values.
        if (currentLocation != null) {
            latValue.setText(DistanceUtils.formatLatitude(currentLocation.getLatitude()));
            lonValue.setText(DistanceUtils.formatLongitude(currentLocation.getLongitude()));

            // Location altitude is in metres. After the optional feet conversion it is shown as a
            // whole number.
            double altitude = currentLocation.getAltitude();

            if (!UnitSettings.isMetric())
                altitude = UnitConverter.metresToFeet(altitude);

            altitudeValue.setText(String.format("%.0f",altitude));
        }
    }

    /**
     * Slope activities fill speed, avg and distance from the descent fields, ascentValue from
     * ascentDistance, totalAscentValue from totalDistance, verticalValue from descentVertical,
     * ascent2Value from ascentVertical, totalVerticalValue from their sum, and the runs cell from
     * runCount. Other activities use maxSpeed, avgSpeed and totalDistance, put descentDistance in
     * totalAscentValue, the vertical sum in verticalValue, descentVertical alone in
     * totalVerticalValue, and reverseSlope in the runs cell. This matches the titles
     * updateUnitLabels sets.
     */
    @Override
    public void onStatsUpdated(TrackStats stats)
    {
        // speedValue marks whether the views exist. It is null before onCreateView and after
        // onDestroy, so stats arriving then are skipped.
        if (speedValue != null)
        {
            // Re-applies the unit label dimming on each update, so a unit switch shows with the
            // next stats.
            animateUnitLabels();

            double speed = stats.descentMaxSpeed,
                    avg = stats.descentAvgSpeed,
                    ascent = stats.descentDistance,
                    descent = stats.ascentDistance,
                    vertical = stats.totalDistance,
                    ascent2 = stats.descentVertical,
                    alt1 = stats.ascentVertical,
                    alt2 = alt1 + ascent2,
                    maxAlt = stats.maxAltitude,
                    minAlt = stats.minAltitude,
                    runs = stats.runCount,
                    slope = stats.slope;

            if (!ActivityType.isSlopeActivity(SessionManager.getInstance().getCurrentTrack().activityType))
            {
                speed = stats.maxSpeed;
                avg = stats.avgSpeed;
                ascent = stats.totalDistance;
                vertical = stats.descentDistance;
                // Example: ascentVertical 300 and descentVertical 200 give verticalValue 500,
                // ascent2Value 300 and totalVerticalValue 200, all in metres when metric.
                ascent2 = stats.descentVertical + alt1;
                alt2 = stats.descentVertical;

                runsValue.setText(String.format("%.0f\u00B0", stats.reverseSlope));
            }
            else
            {
                runsValue.setText(String.format("%d", stats.runCount));
            }

            // Metric converts only speeds and distances, to km/h and km, while verticals and
            // altitudes stay in metres. Imperial converts speeds to mph, distances to miles and
            // every vertical and altitude to feet.
            if (UnitSettings.isMetric())
            {
                speed = UnitConverter.toKilometresPerHour(speed);
                avg = UnitConverter.toKilometresPerHour(avg);
                ascent = UnitConverter.metresToKilometres(ascent);
                descent = UnitConverter.metresToKilometres(descent);
                vertical = UnitConverter.metresToKilometres(vertical);
            }
            else
            {
                speed = UnitConverter.toMilesPerHour(speed);
                avg = UnitConverter.toMilesPerHour(avg);
                ascent = UnitConverter.metresToMiles(ascent);
                descent = UnitConverter.metresToMiles(descent);
                vertical = UnitConverter.metresToMiles(vertical);
                alt1 = UnitConverter.metresToFeet(alt1);
                ascent2 = UnitConverter.metresToFeet(ascent2);
                alt2 = UnitConverter.metresToFeet(alt2);

                // When maxAlt equals -99999 no conversion is done. The same comparison below
                // therefore still holds, and the min and max labels keep their previous text.
                if (maxAlt != -99999)
                {
                    maxAlt = UnitConverter.metresToFeet(maxAlt);
                    minAlt = UnitConverter.metresToFeet(minAlt);
                }
            }

            // Speeds and distances show one decimal. Vertical figures and altitudes show whole
            // numbers.
            speedValue.setText(String.format("%.1f", speed));
            avgSpeedValue.setText(String.format("%.1f", avg));
            distanceValue.setText(String.format("%.1f", ascent));
            ascentValue.setText(String.format("%.1f", descent));
            totalAscentValue.setText(String.format("%.1f", vertical));
            verticalValue.setText(String.format("%.0f", ascent2));
            ascent2Value.setText(String.format("%.0f", alt1));
            totalVerticalValue.setText(String.format("%.0f", alt2));

            if (maxAlt != -99999)
            {
                maxAltValue.setText(String.format("%.0f",maxAlt));
                minAltValue.setText(String.format("%.0f",minAlt));
            }

            slopeValue.setText(String.format("%.0f\u00B0",slope));
        }
    }

    /**
     * Appends the current track's points that are not yet in graphData. It rebuilds when the data
     * is new, when the track has fewer points than are plotted, or when the unit system differs
     * from the one in isMetric. Each x is cumulative distance in km or miles. Each y is altitude
     * smoothed as 0.2 times the new altitude plus 0.8 times the previous value, in metres or feet.
     * Bounds and ticks are then recomputed, and the data is pushed if the graph has loaded.
     */
    public void updateGraph() {
        SkiTrack track = SessionManager.getInstance().getCurrentTrack();
        ArrayList<TrackPoint> trackPoints = track.getTrackPoints();

        // If new set then clear old data and set axis values.
        if (graphData == null) {
            graphData = new GraphData();
        } else if (trackPoints.size() < graphData.getYValues().size() || (isMetric && !UnitSettings.isMetric()) || (!isMetric && UnitSettings.isMetric())) {
            graphData.clear();
        }

        // Remember the units the graph data was built with
        isMetric = UnitSettings.isMetric();

        // Distance and Altitude data
        if (altitudeAxis == null) {
            // Axes are built once and reused. Only their tick values change on later calls.
            altitudeAxis = new GraphAxis();
            altitudeAxis.setShowLabels(true);
            altitudeAxis.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, SkiTracksApplication.getAppContext().getResources().getDisplayMetrics()));
            altitudeAxis.setPaddingRatio(0.05);
            altitudeAxis.setTickSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, SkiTracksApplication.getAppContext().getResources().getDisplayMetrics()), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, SkiTracksApplication.getAppContext().getResources().getDisplayMetrics()));

            distanceAxis = new GraphAxis();
            distanceAxis.setShowLabels(true);
            distanceAxis.setType(AxisType.DISTANCE);
            distanceAxis.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, SkiTracksApplication.getAppContext().getResources().getDisplayMetrics()));
            distanceAxis.setPaddingRatio(0.0);
            distanceAxis.setTickSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, SkiTracksApplication.getAppContext().getResources().getDisplayMetrics()), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, SkiTracksApplication.getAppContext().getResources().getDisplayMetrics()));
            distanceAxis.setHorizontal(true);
        }

        // The axes go to the view only while it has no horizontal axis, so a freshly inflated view
        // picks up the existing axis objects.
        if (graphView != null && graphView.horizontalAxis == null) {
            graphView.setAxes(distanceAxis, altitudeAxis);
        }

        // Add the track points that are not yet in our graphData
        if (track != null && trackPoints.size() > 1) {

            // Resumes from the number of points already plotted, so each call handles only new
            // track points. A track with a single point plots nothing until a second one arrives.
            int index = graphData.getPointCount();
            int size = trackPoints.size();
            while (index < size) {
                // Get points from our TrackPoint ArrayList and retrieve the distance values
                if (index < 1) {
                    // The first point starts distance at 0 and seeds the smoothing with its raw
                    // altitude.
                    distance = 0;
                    smoothedSpeed = 0;
                    if (index == 0)
                        smoothedSpeed = trackPoints.get(0).altitude;
                } else {
                    TrackPoint smoothPoint = trackPoints.get(index);
                    TrackPoint prevPoint = trackPoints.get(index - 1);

                    // Example: seeded with 1000 m, a next altitude of 1010 m gives 0.2 × 1010 +
                    // 0.8 × 1000 = 1002 m. A single spike moves the curve by only a fifth of its
                    // size.
                    distance = distance + DistanceUtils.distanceBetween(prevPoint, smoothPoint, false);
                    // Exponential smoothing with a factor of 0.2
                    smoothedSpeed = (smoothPoint.altitude * 0.2) + (smoothedSpeed * 0.8);
                }

                if (index >= 0) {
                    // Convert to imperial or metric units based on user selection 
                    if (UnitSettings.isMetric()) {
                        // Distance and altitude are accumulated in metres. Only the stored graph
                        // values are converted, which is why a unit change forces the rebuild
                        // above.
                        graphData.getXValues().add(UnitConverter.metresToKilometres(distance));
                        graphData.getYValues().add(smoothedSpeed);
                    } else {
                        graphData.getXValues().add(UnitConverter.metresToMiles(distance));
                        graphData.getYValues().add(UnitConverter.metresToFeet(smoothedSpeed));
                    }
                }
                index++;
            }

            // Adjust axes
            graphData.updateBounds();

            // Altitude vertical axis values
            altitudeAxis.setTickValues(AxisScaler.calculateTicks(graphData.getMinY(), graphData.getMaxY(), altitudeAxis.lowerLimit, altitudeAxis.upperLimit, 5));

            // Assuming first two have same interval
            if (altitudeAxis.tickValues.size() > 2)
                altitudeAxis.tickInterval = altitudeAxis.tickValues.get(1) - altitudeAxis.tickValues.get(0);

            // Distance horizontal axis values
            distanceAxis.setTickValues(AxisScaler.calculateTicks(graphData.getMinX(), graphData.getMaxX(), distanceAxis.lowerLimit, distanceAxis.upperLimit, 5));

            // Assuming first two have same interval
            if (distanceAxis.tickValues.size() > 2)
                distanceAxis.tickInterval = distanceAxis.tickValues.get(1) - distanceAxis.tickValues.get(0);
        }

        // Before the graph reports it has loaded, the data is only kept. onGraphLoaded later hands
        // it over through refreshGraph(false).
        if (graphLoaded) {
            graphView.setDataSource(graphData);
        }
    }

    @Override
    public void onActivityUpdated(ActivityType activity) {
        if (SkiTracksApplication.debugEnabled)
            Log.d("Track Fragment", "Activity Updated");
    }

    /**
     * For a null newTrack, the fragment re-listens to the session's current track and zeroes the
     * labels on the main thread. Otherwise it listens to newTrack, shows its name, its description
     * (empty when null) and the duration, rebuilds the graph from its points, and updates the icon
     * and titles. Both paths then restore base text sizes of 22 sp and 13 sp before refitting the
     * name and description.
     */
    @Override
    public void onTrackChanged(SkiTrack newTrack) {

        final Resources resources = getActivity().getResources();

        if (newTrack == null) {
            SessionManager.getInstance().getCurrentTrack().setListener(this);
            new Handler(Looper.getMainLooper()).post(new ResetLabelsRunnable(this, resources));
        }
        else
        {
            newTrack.setListener(this);

            trackName.setText(newTrack.name);

            if (newTrack.description != null)
                trackDescription.setText(newTrack.description);
            else
                trackDescription.setText("");

            durationValue.setText(DurationFormatter.format(SessionManager.getInstance().getDuration()));

            refreshGraph(newTrack.isNew());
            // Discarding graphData unconditionally makes updateGraph start at the first point,
            // which resets the running distance and smoothing for the new track.
            refreshGraph(true);
            updateGraph();

            updateActivityIcon();
        }
        trackName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        trackName.refitText();

        trackDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        trackDescription.refitText();
    }

    /**
     * Zeroes every stat label and restores the duration placeholder. It returns early when the
     * fragment is gone or its views are null.
     */
    private static class ResetLabelsRunnable implements Runnable {
        private WeakReference<TrackFragment> ref;
        private Resources resources;
        public ResetLabelsRunnable(TrackFragment trackFragment, Resources resources)
        {
            ref = new WeakReference<>(trackFragment);
            this.resources = resources;
        }
        @Override
        public void run() {

            TrackFragment f = ref.get();
            if (f == null || f.speedValue == null)
            {
                return;
            }
            // Decimal cells get 0.0 with one decimal and whole-number cells a plain 0, matching
            // how onStatsUpdated formats them.
            String floatPlaceholder = "%.1f";
            String intPlaceholder = "%d";

            f.speedValue.setText(String.format(floatPlaceholder, 0.0));
            f.avgSpeedValue.setText(String.format(floatPlaceholder, 0.0));
            f.distanceValue.setText(String.format(floatPlaceholder, 0.0));
            f.ascentValue.setText(String.format(floatPlaceholder, 0.0));
            f.totalAscentValue.setText(String.format(floatPlaceholder, 0.0));
            f.verticalValue.setText(String.format(intPlaceholder, 0));
            f.ascent2Value.setText(String.format(intPlaceholder, 0));
            f.totalVerticalValue.setText(String.format(intPlaceholder, 0));
            f.maxAltValue.setText(String.format(intPlaceholder, 0));
            f.minAltValue.setText(String.format(intPlaceholder, 0));
            f.runsValue.setText(String.format(intPlaceholder, 0));
            f.slopeValue.setText(String.format(intPlaceholder, 0));
            f.altitudeValue.setText(String.format(intPlaceholder, 0));
            f.durationValue.setText(resources.getString(R.string.durationplaceholder));
        }
    }

    /**
     * Shows the active unit labels at full opacity and dims the others to 0.3. Both animations
     * start and end at the same alpha. Only the dim one sets fillAfter, so it holds the label at
     * 0.3 after it ends. Starting the full-opacity one replaces any earlier dim, and the label
     * returns to its normal alpha once that animation is done.
     */
    public void animateUnitLabels() {
        AlphaAnimation activeLabel = new AlphaAnimation(1.0f, 1.0f);
        AlphaAnimation inactiveLabel = new AlphaAnimation(0.3f, 0.3f);
        inactiveLabel.setDuration(0);
        inactiveLabel.setFillAfter(true);

        // Metric
        if (UnitSettings.isMetric()) {
            mphLabel.startAnimation(inactiveLabel);
            milesLabel.startAnimation(inactiveLabel);
            feetLabel.startAnimation(inactiveLabel);
            feet2Label.startAnimation(inactiveLabel);

            kmhLabel.startAnimation(activeLabel);
            kilometreLabel.startAnimation(activeLabel);
            metreLabel.startAnimation(activeLabel);
            metre2Label.startAnimation(activeLabel);
        }
        // Imperial
        else {
            kmhLabel.startAnimation(inactiveLabel);
            kilometreLabel.startAnimation(inactiveLabel);
            metreLabel.startAnimation(inactiveLabel);
            metre2Label.startAnimation(inactiveLabel);

            mphLabel.startAnimation(activeLabel);
            milesLabel.startAnimation(activeLabel);
            feetLabel.startAnimation(activeLabel);
            feet2Label.startAnimation(activeLabel);
        }
    }

    /**
     * Takes the activity type from the current track or, with no current track, from the saved
     * activity_preference setting, which defaults to the skiing string. Any type without a case
     * below keeps the skiing drawable.
     */
    public void updateActivityIcon()
    {
        int drawableId = R.drawable.activity_skiing;
        ActivityType activityType = null;
        final SkiTrack track = SessionManager.getInstance().getCurrentTrack();
        if (track != null)
        {
            activityType = track.activityType;
        }
        else
        {
            String savedActivityType;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SkiTracksApplication.getAppContext());
            savedActivityType = prefs.getString("activity_preference", getActivity().getString(R.string.activity_skiing));

            activityType = ActivityType.fromString(savedActivityType);
        }
        switch (activityType)
        {
            case SNOWBOARDING:
                drawableId = R.drawable.activity_snowboard;
                break;

            case XCOUNTRY:
                drawableId = R.drawable.activity_xcountry;
                break;

            case SNOWMOBILE:
                drawableId = R.drawable.activity_snowmobile;
                break;

            case SNOWSHOE:
                drawableId = R.drawable.activity_snowshoe;
                break;

            case TELEMARK:
                drawableId = R.drawable.activity_telemark;
                break;

            case SITSKI:
                drawableId = R.drawable.activity_sitski;
                break;

            case MONOSKI:
                drawableId = R.drawable.activity_monoski;
                break;
            case SNOW_BIKE:
                drawableId = R.drawable.activity_snowbike;
                break;

            case SNOW_KITING:
                drawableId = R.drawable.activity_snowkiting;
                break;

            case SLEDDING:
                drawableId = R.drawable.activity_sledding;
                break;
        }
        
        // Until onCreateView has found the button, neither the icon nor the titles are updated.
        if (trackDetailsButton != null) {
            trackDetailsButton.setImageResource(drawableId);
            updateUnitLabels(ActivityType.isSlopeActivity(activityType));
        }
    }
	
	/*
     * Graph View Methods
     */

    @Override
    public void onGraphLoaded(SSGraphView graph) {
        // Only the first load counts. It pushes the cached data without discarding it, so points
        // collected before the graph was ready appear.
        if (!graphLoaded) {
            graphLoaded = true;
            if (SkiTracksApplication.debugEnabled)
                Log.d(" Track Fragment", "Graph Loaded");
            refreshGraph(false);
        }
    }

    @Override
    public void showMessage(String message) {
        // Posted to the main looper for the same reason as showError.
        new Handler(Looper.getMainLooper()).post(new ShowMessageRunnable(this, message));
    }
}
