/*
 * Shows live statistics for the track being recorded: metric labels, an altitude-versus-distance
 * graph, a GPS connection indicator and titles that change with the activity type. Data comes from
 * TrackManager's current track and from six receiver observers built with the fragment;
 * registerListeners and unregisterListeners pair them with onResume and onPause, and with
 * refreshTrack and deactivate. updateMetrics converts raw metrics to metric or imperial units
 * before writing labels, while updateGraphs appends only new track points to a persistent
 * GraphData, carrying smoothed altitude and cumulative distance in fields between calls. While
 * recording, a refresh is posted one second after each scheduleRefresh call, and the graph view
 * gets its data source only after onGraphLoaded sets graphLoaded.
 */
package com.telrivik.skitracks.recording.stats;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.telrivik.graphs.GraphConfig;
import com.telrivik.graphs.GraphData;
import com.telrivik.graphs.GraphStyle;
import com.telrivik.graphs.SSGraphView;
import com.telrivik.skitracks.App;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.dataobjects.ActivityType;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.dataobjects.CCTrackMetrics;
import com.telrivik.skitracks.dataobjects.TrackPoint;
import com.telrivik.skitracks.details.TrackDetailsActivity;
import com.telrivik.skitracks.details.TrackDetailsMode;
import com.telrivik.skitracks.recording.receivers.BatteryListener;
import com.telrivik.skitracks.recording.receivers.GpsListener;
import com.telrivik.skitracks.recording.receivers.IntervalListener;
import com.telrivik.skitracks.recording.receivers.SensorStatusListener;
import com.telrivik.skitracks.recording.receivers.TrackMetricsListener;
import com.telrivik.skitracks.tracking.ConnectionListener;
import com.telrivik.skitracks.tracking.GpsSettingsLauncher;
import com.telrivik.skitracks.tracking.LocationTracker;
import com.telrivik.skitracks.tracking.TrackManager;
import com.telrivik.skitracks.utils.AxisRangeCalculator;
import com.telrivik.skitracks.utils.DistanceFormatter;
import com.telrivik.skitracks.utils.DurationFormatter;
import com.telrivik.skitracks.utils.FontFitTextView;
import com.telrivik.skitracks.utils.UnitConverter;
import com.telrivik.skitracks.utils.UnitPreferences;
import com.stustirling.connectionindicator.ConnectionIndicatorView;

import java.util.List;

/**
 * Implements track-metrics, track and graph callbacks; showStatus and showError hand their work to
 * the main looper rather than touching views directly.
 */
public class StatsFragment extends Fragment implements CCTrackMetrics.Listener, CCTrack.Listener, SSGraphView.Listener {

    /**
     * Matched in onActivityResult to recognise a return from the track details screen.
     */
    private static final int TRACK_DETAILS_REQUEST_CODE = 124;

    /**
     * Unit preference seen on the previous updateGraphs call; a mismatch with the current
     * preference forces the graph to be cleared, because stored points are already in display
     * units.
     */
    private boolean lastUnitsMetric = false;
    /**
     * Created on the thread that constructs the fragment; onPause sets it to null and
     * scheduleRefresh creates a new one.
     */
    Handler refreshHandler = new Handler();
    /**
     * Posted one second after each scheduleRefresh call and removed in onPause and deactivate.
     */
    Runnable refreshRunnable = new RefreshRunnable(this);
    private Unbinder unbinder;
    /**
     * Set when the GPS search animation had to be stopped, so setupConnectionIndicator restarts it
     * on the next pass.
     */
    private boolean wasSearching;
    /**
     * Each observer holds this fragment and is registered and unregistered with the current
     * Context as a group.
     */
    private TrackMetricsListener trackMetricsListener = new MetricsObserver(this);
    private SensorStatusListener sensorStatusListener = new SensorObserver(this);
    private GpsListener gpsListener = new GpsObserver(this);
    private BatteryListener batteryListener = new BatteryObserver(this);
    private IntervalListener intervalListener = new IntervalObserver(this);
    private ConnectionListener connectionListener = new UnitsObserver(this);
    /**
     * Running graph state kept between updateGraphs calls so only new points need processing; both
     * are reset when point index 0 is processed.
     */
    private double smoothedAltitude;
    private double totalDistance;
    public GraphConfig altitudeGraphConfig;
    public GraphConfig distanceGraphConfig;
    public GraphStyle graphStyle;
    /**
     * Persistent graph series; null means the next updateGraphs creates it afresh and plots from
     * the first point.
     */
    private GraphData graphData;
    /**
     * Stays false until the graph view reports it has loaded; until then updateGraphs does not
     * hand data to the view.
     */
    private boolean graphLoaded;

    /**
     * ButterKnife fields are null until onCreateView binds them and again after onDestroyView
     * unbinds them, which is why several methods test a bound view before using it.
     */
    @BindView(R.id.tv_sf_distance_value)
    TextView distanceValue;

    /**
     * Metric and imperial unit labels come in pairs; animateUnitLabels dims whichever one of each
     * pair is not selected.
     */
    @BindView(R.id.tv_sf_distance_km)
    TextView distanceUnitKM;

    @BindView(R.id.tv_sf_distance_mi)
    TextView distanceUnitMi;

    @BindView(R.id.tv_sf_speed_kmh)
    TextView speedUnitKMH;

    @BindView(R.id.tv_sf_speed_mph)
    TextView speedUnitMPH;

    @BindView(R.id.tv_sf_vertical_ft)
    TextView verticalUnitFt;

    @BindView(R.id.tv_sf_vertical_m)
    TextView verticalUnitM;

    @BindView(R.id.tv_sf_altitude_ft)
    TextView altitudeUnitFt;

    @BindView(R.id.tv_sf_altitude_m)
    TextView altitudeUnitM;

    @BindView(R.id.tv_sf_max_speed_value)
    TextView maxSpeedValue;

    @BindView(R.id.tv_sf_avg_speed_value)
    TextView avgSpeedValue;

    @BindView(R.id.tv_sf_vertical_value)
    TextView verticalValue;

    @BindView(R.id.tv_sf_altitude_value)
    TextView altitudeValue;

    @BindView(R.id.tv_sf_run_count)
    TextView runCount;

    @BindView(R.id.tv_sf_slope_value)
    TextView slopeValue;

    @BindView(R.id.tv_sf_duration)
    TextView duration;

    @BindView(R.id.fftv_sf_name)
    FontFitTextView nameTxtView;

    @BindView(R.id.fftv_sf_comment)
    FontFitTextView descriptionTxtView;

    @BindView(R.id.tv_sf_max_altitude_value)
    TextView maxAltitudeValue;

    @BindView(R.id.tv_sf_min_altitude_value)
    TextView minAltitudeValue;

    @BindView(R.id.tv_sf_latitude)
    TextView latitudeValue;

    @BindView(R.id.tv_sf_longitude)
    TextView longitudeValue;

    @BindView(R.id.tv_sf_total_vertical_value)
    TextView totalVerticalValue;

    @BindView(R.id.tv_sf_ascent_vertical_value)
    TextView ascentVerticalValue;

    @BindView(R.id.tv_sf_total_distance_value)
    TextView totalDistanceValue;

    @BindView(R.id.tv_sf_ascent_distance_value)
    TextView ascentDistanceValue;

    @BindView(R.id.tv_sf_slope_title)
    TextView slopeTitle;

    @BindView(R.id.fftv_sf_avg_speed_title)
    FontFitTextView avgSpeedTitle;

    @BindView(R.id.tv_sf_ascent_distance_title)
    TextView ascentDistanceTitle;

    @BindView(R.id.tv_sf_ascent_vertical_title)
    TextView ascentVerticalTitle;

    @BindView(R.id.tv_sf_max_speed_title)
    TextView maxSpeedTitle;

    @BindView(R.id.tv_sf_distance_title)
    TextView distanceTitle;

    @BindView(R.id.tv_sf_bottom_distance_title)
    TextView bottomDistanceTitle;

    @BindView(R.id.tv_sf_vertical_title)
    TextView verticalTitle;

    @BindView(R.id.tv_sf_bottom_vertical_title)
    TextView bottomVerticalTitle;

    @BindView(R.id.fftv_sf_runs_title)
    FontFitTextView runCountTitle;

    @BindView(R.id.btn_sf_details)
    ImageButton activityImageButton;

    @BindView(R.id.civ_fs_gps_indicator)
    ConnectionIndicatorView indicatorView;

    @BindView(R.id.gv_sf_altitude_distance)
    SSGraphView altitudeDistanceGraph;

    /**
     * Shows the last fix if the tracker is active and has one; if it is active with no fix yet, it
     * restarts the search animation; if it is inactive, it sets the indicator to level 0.
     */
    private void setupConnectionIndicator() {
        g.a.b_2.a("SetupConnectionIndicatorView");

        LocationTracker locationTracker = LocationTracker.getInstance();
        if (locationTracker.active) {
            Location lastLocation = locationTracker.getLastLocation();
            if (lastLocation != null) {
                updateLocation(lastLocation);
            } else if (indicatorView != null) {

                // Restarts the animation only if it was stopped at pause or deactivation, or if no
                // level has been shown yet; clearing wasSearching makes the restart happen once.
                if ((wasSearching) || (indicatorView.getConnectionLevel() == 0)) {
                    g.a.b_2.a("Was previously searching");
                    indicatorView.startGpsAnimation();
                    wasSearching = false;
                }
            }
        } else {
            if (indicatorView != null) {
                indicatorView.setConnectionLevel(0);
            }
        }
    }

    /**
     * Removing any pending callback first keeps at most one refresh queued; for example, calls at
     * 0 s and 0.5 s give a single run at 1.5 s.
     */
    final void scheduleRefresh() {
        if (refreshHandler == null) {
            refreshHandler = new Handler();
        } else {
            refreshHandler.removeCallbacks(refreshRunnable);
        }

        refreshHandler.postDelayed(refreshRunnable, 1000);
    }

    /**
     * Attaches to the current track and pushes its metrics at once, so labels are current before
     * any receiver event arrives.
     */
    private void registerListeners() {
        CCTrack currentTrack = TrackManager.getInstance().getCurrentTrack();
        if (currentTrack != null) {
            currentTrack.addListener(this);
            updateMetrics(currentTrack.getMetrics());
        }

        connectionListener.register(getContext());

        trackMetricsListener.register(getContext());
        gpsListener.register(getContext());
        sensorStatusListener.register(getContext());
        batteryListener.register(getContext());
        intervalListener.register(getContext());
    }

    /**
     * Stops updates on the current track and then unregisters the same six receivers that
     * registerListeners registered.
     */
    private void unregisterListeners() {
        CCTrack currentTrack = TrackManager.getInstance().getCurrentTrack();
        if (currentTrack != null) {
            currentTrack.stopUpdates();
        }

        connectionListener.unregister(getContext());
        trackMetricsListener.unregister(getContext());
        gpsListener.unregister(getContext());
        sensorStatusListener.unregister(getContext());
        batteryListener.unregister(getContext());
        intervalListener.unregister(getContext());
    }

    /**
     * Tapping the GPS indicator opens the device's location settings.
     */
    @OnClick(R.id.civ_fs_gps_indicator)
    public void gpsStatusPressed(View v) {
        GpsSettingsLauncher.launch(getContext());
    }

    /**
     * Incremental: the loop starts at graphData.getPointCount(), so each call appends only points
     * beyond those already plotted; distance and smoothed altitude carry over in fields between
     * calls.
     */
    public void updateGraphs() {
        boolean clearGraph = false;

        CCTrack track = TrackManager.getInstance().getCurrentTrack();
        List<TrackPoint> points = track != null ? track.getPoints() : null;

        if (graphData == null) {
            graphData = new GraphData();
        } else {
            // Fewer track points than plotted values means a different or restarted track, so the
            // old series cannot be extended.
            if (points != null && points.size() < graphData.getYValues().size())
                clearGraph = true;

            // True only when the unit preference changed since the last call, for example when
            // lastUnitsMetric is false and isMetric() is now true.
            if (!lastUnitsMetric && UnitPreferences.isMetric() || lastUnitsMetric && !UnitPreferences.isMetric())
                clearGraph = true;

            // After clear(), the loop starts again from whatever getPointCount() then reports.
            if (clearGraph) {
                graphData.clear();
            }
        }

        // Recorded only after the comparison above, so the next call can detect the next change.
        lastUnitsMetric = UnitPreferences.isMetric();

        // Both configs are built once, together; text and offsets are given in sp or dp and
        // converted to pixels with the display metrics. The altitude axis gets 5% range padding
        // and the horizontal distance axis gets none.
        if (altitudeGraphConfig == null) {
            altitudeGraphConfig = new GraphConfig();
            altitudeGraphConfig.setLabelsVisible(true);
            altitudeGraphConfig.setTextSize(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP,
                    10,
                    App.getInstance().getResources().getDisplayMetrics()
            ));
            altitudeGraphConfig.setRangePadding(0.05);
            altitudeGraphConfig.setLabelOffsets(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, App.getInstance().getResources().getDisplayMetrics()), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, App.getInstance().getResources().getDisplayMetrics()));

            distanceGraphConfig = new GraphConfig();
            distanceGraphConfig.setLabelsVisible(true);
            distanceGraphConfig.setAxisType(GraphConfig.AxisType.DISTANCE);
            distanceGraphConfig.setTextSize(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP,
                    10,
                    App.getInstance().getResources().getDisplayMetrics()
            ));
            distanceGraphConfig.setRangePadding(0.0);
            distanceGraphConfig.setLabelOffsets(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, App.getInstance().getResources().getDisplayMetrics()), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, App.getInstance().getResources().getDisplayMetrics()));
            distanceGraphConfig.setHorizontal(true);
        }

        // Configs are attached only while the view has no data source yet.
        if (altitudeDistanceGraph != null && altitudeDistanceGraph.dataSource == null) {
            altitudeDistanceGraph.setConfigs(distanceGraphConfig, altitudeGraphConfig);
        }

        // With zero or one point nothing is appended and the tick settings are left as they were.
        if (track != null && points.size() > 1) {
            for (int i = graphData.getPointCount(); i < points.size(); i++) {

                // At index 0 the accumulators restart, and smoothing is seeded with the first
                // point's raw altitude, so the curve does not climb up from zero.
                if (i < 1) {
                    totalDistance = 0;
                    smoothedAltitude = 0;


                    if (i == 0) {
                        smoothedAltitude = points.get(0).altitude;
                    }

                } else {
                    TrackPoint thisPoint = points.get(i);
                    TrackPoint lastPoint = points.get(i - 1);

                    totalDistance += DistanceFormatter.distanceBetween(lastPoint, thisPoint, false);
                    // Exponential smoothing with weight 0.2 for the new point; for example,
                    // smoothed 1000 and a new altitude of 1050 give 1000*0.8 + 1050*0.2 = 1010.
                    smoothedAltitude = (smoothedAltitude * 0.8) + (thisPoint.altitude * 0.2);
                }

                if (i >= 0) {
                    // Values are stored already converted to kilometres or miles and feet, which
                    // is why a change of units requires clearing the series.
                    if (UnitPreferences.isMetric()) {
                        graphData.getXValues().add(UnitConverter.toKilometres(totalDistance));
                        graphData.getYValues().add(smoothedAltitude);
                    } else {
                        graphData.getXValues().add(UnitConverter.toMiles(totalDistance));
                        graphData.getYValues().add(UnitConverter.toFeet(smoothedAltitude));
                    }
                }
            }

            // Bounds must be recalculated before ticks are asked for; about five ticks are
            // requested per axis.
            graphData.calculateBounds();
            altitudeGraphConfig.setTicks(AxisRangeCalculator.calculateTicks(graphData.getMinY(), graphData.getMaxY(), altitudeGraphConfig.axisPadding, altitudeGraphConfig.axisRounding, 5));


            // Spacing is taken from the first two ticks only when there are more than two, for
            // example ticks 1000, 1100, 1200 give 100; otherwise the previous spacing stays.
            if (altitudeGraphConfig.ticks.size() > 2) {
                altitudeGraphConfig.tickSpacing = altitudeGraphConfig.ticks.get(1) - altitudeGraphConfig.ticks.get(0);
            }

            distanceGraphConfig.setTicks(AxisRangeCalculator.calculateTicks(graphData.getMinX(), graphData.getMaxX(), distanceGraphConfig.axisPadding, distanceGraphConfig.axisRounding, 5));

            if (distanceGraphConfig.ticks.size() > 2) {
                distanceGraphConfig.tickSpacing = distanceGraphConfig.ticks.get(1) - distanceGraphConfig.ticks.get(0);
            }

        }

        // Before the graph has loaded, the data is kept here; onGraphLoaded later passes it to the
        // view through resetGraphData(false).
        if (graphLoaded) {
            altitudeDistanceGraph.setDataSource(graphData);
        }
    }

    /**
     * Whatever the result code, returning from the details screen redisplays the current track's
     * name, description, duration and icon.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == TRACK_DETAILS_REQUEST_CODE) {
            showTrack(TrackManager.getInstance().getCurrentTrack());
        }
    }

    /**
     * On first creation the views are not yet bound here, so the duration update is skipped and
     * updateMetrics returns without effect because maxSpeedValue is null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (duration != null) {
            duration.setText(DurationFormatter.format(TrackManager.getInstance().getDuration()));
        }

        updateMetrics(TrackManager.getInstance().getCurrentTrack().getMetrics());
    }

    /**
     * Binding must come first because showTrack and everything below write to the bound views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_stats, container, false);
        unbinder = ButterKnife.bind(this, view);

        showTrack(TrackManager.getInstance().getCurrentTrack());

        slopeTitle.setText(String.format("◣ %s", getString(R.string.slope_caps)));
        ascentDistanceTitle.setText(String.format("▲ %s", getString(R.string.ascent_caps).toUpperCase()));
        ascentVerticalTitle.setText(String.format("▲ %s", getString(R.string.ascent_caps).toUpperCase()));

        double currentTrackDuration = TrackManager.getInstance().getDuration();

        // A duration of zero or less shows the placeholder string instead of a formatted time.
        if (currentTrackDuration > 0) {
            duration.setText(DurationFormatter.format(currentTrackDuration));
        } else {
            duration.setText(getActivity().getResources().getString(R.string.durationplaceholder));

        }

        // The style is built once per view creation and applied to the graph below, together with
        // this fragment as its load listener.
        graphStyle = new GraphStyle(
                false,
                App.getInstance().getResources().getColor(R.color.skitracks_blue),
                0,
                true,
                0xFF3A45AD,
                0xFF3A45AD,
                0xFFFFFFFF,
                true,
                0xFFFFFFFF,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, App.getInstance().getResources().getDisplayMetrics()),
                false
        );

        altitudeDistanceGraph.setListener(this);
        altitudeDistanceGraph.setStyle(graphStyle);

        updateActivityIcon();

        return view;
    }

    /**
     * Unbinding sets the bound view fields to null, so callbacks after this point fall into the
     * null checks.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * Setting the handler to null after removing its callback means no refresh can run while
     * paused; scheduleRefresh recreates it.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (refreshHandler != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
            refreshHandler = null;
        }

        // Remembers an active search animation so setupConnectionIndicator can restart it on
        // resume.
        if (indicatorView.isAnimatingStep()) {
            wasSearching = true;
            indicatorView.stopGpsAnimation();
        }

        unregisterListeners();
    }

    /**
     * The order is refresh timer, duration, indicator, unit labels and graph; registerListeners
     * runs last and pushes fresh metrics.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The periodic refresh runs only in the RECORDING state.
        if (TrackManager.getInstance().getState() == TrackManager.State.RECORDING) {
            scheduleRefresh();
        }

        // In any state other than STOPPED, a positive duration replaces the text; a zero duration
        // leaves it as it was.
        if (TrackManager.getInstance().getState() != TrackManager.State.STOPPED && duration != null) {
            double currentTrackDuration = TrackManager.getInstance().getDuration();

            if (currentTrackDuration > 0) {
                duration.setText(DurationFormatter.format(currentTrackDuration));
            }
        }

        setupConnectionIndicator();

        animateUnitLabels();

        updateGraphs();

        registerListeners();
    }

    /**
     * A zero-length AlphaAnimation with fillAfter holds the inactive unit labels at alpha 0.3;
     * animation2 has no fillAfter, so starting it on the active labels replaces any held dimming
     * and leaves them at their normal alpha.
     */
    public void animateUnitLabels() {
        AlphaAnimation animation1 = new AlphaAnimation(0.3f, 0.3f);
        AlphaAnimation animation2 = new AlphaAnimation(1f, 1f);

        animation1.setDuration(0);
        animation1.setFillAfter(true);

        if (UnitPreferences.isMetric()) {
            speedUnitMPH.startAnimation(animation1);
            distanceUnitMi.startAnimation(animation1);
            verticalUnitFt.startAnimation(animation1);
            altitudeUnitFt.startAnimation(animation1);

            speedUnitKMH.startAnimation(animation2);
            distanceUnitKM.startAnimation(animation2);
            verticalUnitM.startAnimation(animation2);
            altitudeUnitM.startAnimation(animation2);
        } else {
            speedUnitKMH.startAnimation(animation1);
            distanceUnitKM.startAnimation(animation1);
            verticalUnitM.startAnimation(animation1);
            altitudeUnitM.startAnimation(animation1);

            speedUnitMPH.startAnimation(animation2);
            distanceUnitMi.startAnimation(animation2);
            verticalUnitFt.startAnimation(animation2);
            altitudeUnitFt.startAnimation(animation2);
        }
    }

    /**
     * The type comes from the current track, or, when there is none, from the default shared
     * preferences key "activity_preference", which falls back to the skiing name.
     */
    public void updateActivityIcon() {
        ActivityType type;
        CCTrack track = TrackManager.getInstance().getCurrentTrack();
        if (track != null) {
            type = track.activityType;
        } else {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
            type = ActivityType.fromName(sharedPref.getString("activity_preference", getActivity().getString(R.string.activity_skiing)));
        }

        int activityIcon = ActivityType.getIconResource(type);

        // Titles are switched only when the button is bound, which also means the view hierarchy
        // exists.
        if (activityImageButton != null) {
            activityImageButton.setImageResource(activityIcon);
            updateTitles(ActivityType.isSkiing(type));
        }

    }

    /**
     * Undoes deactivate: re-registers listeners, refreshes every displayed value and restarts the
     * refresh timer while recording.
     */
    public void refreshTrack() {
        registerListeners();

        if (duration != null) {
            duration.setText(DurationFormatter.format(TrackManager.getInstance().getDuration()));
        }

        updateMetrics(TrackManager.getInstance().getCurrentTrack().getMetrics());
        updateGraphs();

        if (nameTxtView != null && descriptionTxtView != null) {
            nameTxtView.setText(TrackManager.getInstance().getCurrentTrack().name);
            descriptionTxtView.setText(TrackManager.getInstance().getCurrentTrack().description);
        }

        if (TrackManager.getInstance().getState() == TrackManager.State.RECORDING) {
            scheduleRefresh();
        }

        setupConnectionIndicator();
    }

    /**
     * Like onPause, but the handler is kept, and pending refreshes are removed only when the state
     * is RECORDING.
     */
    public void deactivate() {
        g.a.b_2.a("View is inactive");

        if (indicatorView != null && indicatorView.isAnimatingStep()) {
            wasSearching = true;
            indicatorView.stopGpsAnimation();
        }
        unregisterListeners();

        if (TrackManager.getInstance().getState() == TrackManager.State.RECORDING) {
            if (refreshHandler != null) {
                refreshHandler.removeCallbacks(refreshRunnable);
            }
        }
    }

    /**
     * Opens the details screen in recording mode; its return is recognised by
     * TRACK_DETAILS_REQUEST_CODE.
     */
    @OnClick(R.id.btn_sf_details)
    public void trackDetailsBtnPressed() {
        Intent intent = TrackDetailsActivity.Companion.newIntent(getContext(), TrackDetailsMode.RECORDING);
        startActivityForResult(intent, TRACK_DETAILS_REQUEST_CODE);
    }

    /**
     * Only logs; icon and titles are changed through updateActivityIcon instead.
     */
    @Override
    public void onActivityUpdated(ActivityType activity) {
        g.a.b_2.a("Activity Updated");
    }

    /**
     * With no track, it attaches to TrackManager's current track and posts a reset to the main
     * looper; with a track, it shows it, then discards the graph entirely so updateGraphs rebuilds
     * it from the first point.
     */
    private void setTrack(final CCTrack track) {
        final Resources resources = this.getActivity().getResources();

        if (track == null) {
            TrackManager.getInstance().getCurrentTrack().addListener(this);
            new Handler(Looper.getMainLooper()).post(new ResetPoster(this, resources));
        } else {
            track.addListener(this);

            showTrack(track);

            updateMetrics(track.getMetrics());
            resetGraphData(true);
            updateGraphs();
        }
    }

    /**
     * Skiing titles mark descent figures with a down arrow; other activities show plain totals,
     * label the lower rows as descent and reuse the run-count slot for slope. Metrics are redrawn
     * afterwards because updateMetrics chooses its values by the same activity test.
     */
    private void updateTitles(boolean isSkiing) {

        if (isSkiing) {
            maxSpeedTitle.setText(String.format("▼ %s", getString(R.string.max_speed_caps)));
            avgSpeedTitle.setText(String.format("▼ %s", getString(R.string.avg_caps)));
            distanceTitle.setText(String.format("▼ %s", getString(R.string.ski_distance_caps)));
            bottomDistanceTitle.setText(getString(R.string.total_caps));
            verticalTitle.setText(String.format("▼ %s", getString(R.string.ski_vertical_caps)));
            ascentVerticalTitle.setText(String.format("▲ %s", getString(R.string.ascent_caps).toUpperCase()));
            bottomVerticalTitle.setText(getString(R.string.total_caps));
            runCountTitle.setText(String.format("▼ %s", getString(R.string.runs_caps)));
        } else {
            maxSpeedTitle.setText(getString(R.string.max_speed_caps));
            avgSpeedTitle.setText(getString(R.string.avg_caps));
            distanceTitle.setText(getString(R.string.distance).toUpperCase());
            bottomDistanceTitle.setText(String.format("▼ %s", getString(R.string.descent).toUpperCase()));
            verticalTitle.setText(getString(R.string.vertical).toUpperCase());
            bottomVerticalTitle.setText(String.format("▼ %s", getString(R.string.descent).toUpperCase()));
            runCountTitle.setText(String.format("◢ %s", getString(R.string.slope_caps)));
        }
        if (TrackManager.getInstance().getCurrentTrack() != null) {
            updateMetrics(TrackManager.getInstance().getCurrentTrack().getMetrics());
        }
    }

    /**
     * A null description is shown as an empty string.
     */
    private void showTrack(CCTrack track) {
        track.addListener(this);

        nameTxtView.setText(track.name);

        String comment = track.description;

        if (comment != null)
            descriptionTxtView.setText(comment);
        else
            descriptionTxtView.setText("");


        duration.setText(DurationFormatter.format(TrackManager.getInstance().getDuration()));

        updateActivityIcon();

        // Resetting the size before each refitText gives every call the same starting size.
        nameTxtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        nameTxtView.refitText();
        descriptionTxtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        descriptionTxtView.refitText();
    }

    /**
     * With full set, graphData is dropped so the next updateGraphs starts at index 0; in both
     * cases the view receives the current graphData, which is null after a full reset. Nothing
     * happens when the graph view is unbound.
     */
    public void resetGraphData(boolean full) {
        if (altitudeDistanceGraph != null) {
            if (full) {
                graphData = null;
            }

            altitudeDistanceGraph.setDataSource(graphData);
        }
    }

    /**
     * Each call creates a main-looper handler and posts the message there.
     */
    @Override
    public void showStatus(String text) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new MessagePoster(this, text));
    }

    /**
     * String.format uses the device's default locale here, so the decimal form follows the device
     * settings.
     */
    @SuppressLint("DefaultLocale")
    private void updateLocation(Location location) {
        if (location != null && latitudeValue != null) {
            latitudeValue.setText(DistanceFormatter.formatLatitude(getResources(), location.getLatitude()));
            longitudeValue.setText(DistanceFormatter.formatLongitude(getResources(), location.getLongitude()));

            double altitude = location.getAltitude();

            // Altitude is converted to feet only for imperial units and shown rounded to a whole
            // number.
            if (!UnitPreferences.isMetric()) {
                altitude = UnitConverter.toFeet(altitude);
            }
            altitudeValue.setText(String.format("%.0f", altitude));

            // The indicator level is derived from the location with the indicator's own bar count
            // as the scale.
            indicatorView.setConnectionLevel(LocationTracker.getSignalLevel(location, indicatorView.getBarCount()));
        }
    }

    /**
     * Like showStatus, this posts the message to the main looper instead of showing it on the
     * calling thread.
     */
    @Override
    public void showError(String toastMessage) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new ErrorPoster(this, toastMessage));
    }

    /**
     * Acts only on the first call; it then gives the view whatever graphData has collected so far.
     */
    @Override
    public void onGraphLoaded(SSGraphView graph) {
        if (!graphLoaded) {
            graphLoaded = true;
            g.a.b_2.a("Graph Loaded");
            resetGraphData(false);
        }
    }

    /**
     * Skiing shows descent figures in the main slots, with totals equal to ascent plus descent.
     * Other activities swap them: for ascent 300 and descent 500, skiing shows vertical 500 and
     * total 800, while other activities show vertical 800 and the lower slot 500.
     */
    private void updateMetrics(CCTrackMetrics trackMetrics) {
        // Skip this if the fragment isn't visible
        if (maxSpeedValue != null) {

            animateUnitLabels();


            double maxSpeed = trackMetrics.maxDescentSpeed;
            double avgSpeed = trackMetrics.avgDescentSpeed;
            double vertical = trackMetrics.descentVertical;
            double totalDistance = trackMetrics.totalDistance;
            double topAltitude = trackMetrics.maxAltitude;
            double botAltitude = trackMetrics.minAltitude;
            double totalVertical = trackMetrics.ascentVertical + vertical;
            double distance = trackMetrics.descentDistance;
            double ascentDistance = trackMetrics.ascentDistance;
            double ascentVertical = trackMetrics.ascentVertical;
            int runCount = trackMetrics.runCount;
            double slope = trackMetrics.descentSlope;

            // The activity type is read from TrackManager's current track, not from the metrics
            // passed in.
            boolean isSkiing = ActivityType.isSkiing(TrackManager.getInstance().getCurrentTrack().activityType);

            if (!isSkiing) {
                maxSpeed = trackMetrics.maxSpeed;
                avgSpeed = trackMetrics.avgSpeed;
                distance = trackMetrics.totalDistance;
                totalDistance = trackMetrics.descentDistance;
                totalVertical = trackMetrics.descentVertical;
                vertical = trackMetrics.ascentVertical + totalVertical;
                // For non-skiing activities the run-count label shows the ascent slope in whole
                // degrees.
                this.runCount.setText(String.format("%.0f°", trackMetrics.ascentSlope));

            } else {
                this.runCount.setText(String.format("%d", trackMetrics.runCount));
            }

            // Speeds become km/h or mph and distances km or miles; vertical values are converted
            // only for imperial, so metric shows them unchanged.
            if (UnitPreferences.isMetric()) {
                maxSpeed = UnitConverter.toKilometresPerHour(maxSpeed);
                avgSpeed = UnitConverter.toKilometresPerHour(avgSpeed);
                distance = UnitConverter.toKilometres(distance);
                ascentDistance = UnitConverter.toKilometres(ascentDistance);
                totalDistance = UnitConverter.toKilometres(totalDistance);
            } else {
                maxSpeed = UnitConverter.toMilesPerHour(maxSpeed);
                avgSpeed = UnitConverter.toMilesPerHour(avgSpeed);
                distance = UnitConverter.toMiles(distance);
                ascentDistance = UnitConverter.toMiles(ascentDistance);
                totalDistance = UnitConverter.toMiles(totalDistance);
                vertical = UnitConverter.toFeet(vertical);
                ascentVertical = UnitConverter.toFeet(ascentVertical);
                totalVertical = UnitConverter.toFeet(totalVertical);

                // Altitudes equal to -99999 are neither converted nor written, so the altitude
                // labels keep their previous text.
                if (topAltitude != -99999) {
                    topAltitude = UnitConverter.toFeet(topAltitude);
                    botAltitude = UnitConverter.toFeet(botAltitude);
                }
            }

            maxSpeedValue.setText(String.format("%.1f", maxSpeed));
            avgSpeedValue.setText(String.format("%.1f", avgSpeed));
            distanceValue.setText(String.format("%.1f", distance));
            ascentDistanceValue.setText(String.format("%.1f", ascentDistance));
            totalDistanceValue.setText(String.format("%.1f", totalDistance));
            verticalValue.setText(String.format("%.0f", vertical));
            ascentVerticalValue.setText(String.format("%.0f", ascentVertical));
            totalVerticalValue.setText(String.format("%.0f", totalVertical));

            if (topAltitude != -99999) {
                maxAltitudeValue.setText(String.format("%.0f", topAltitude));
                minAltitudeValue.setText(String.format("%.0f", botAltitude));
            }

            slopeValue.setText(String.format("%.0f°", slope));
        }
    }

}
