/*
 * Shows the statistics of the track that TrackManager reports as current. The screen has a grid of
 * speed, distance, vertical, altitude, slope, run and time values, plus an
 * altitude-versus-distance graph. onCreateView binds the views, builds the graph style and axis
 * configs, fills graphData with its axis ticks, and then fills the grid through showTrack.
 * onResume and the return from the details activity run refreshTrackDisplay, which picks titles by
 * whether the activity type is downhill and then redraws every value. The fragment listens to the
 * current track between onResume and onPause, so name and comment edits appear at once, and the
 * graph gets its data only once SSGraphView reports ready.
 */
package com.telrivik.skitracks.history;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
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
import com.telrivik.skitracks.tracking.TrackManager;
import com.telrivik.skitracks.utils.AxisRangeCalculator;
import com.telrivik.skitracks.utils.DateFormatter;
import com.telrivik.skitracks.utils.DistanceFormatter;
import com.telrivik.skitracks.utils.DurationFormatter;
import com.telrivik.skitracks.utils.FontFitTextView;
import com.telrivik.skitracks.utils.UnitConverter;
import com.telrivik.skitracks.utils.UnitPreferences;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class HistoryStatsFragment extends Fragment implements CCTrack.TrackListener, SSGraphView.GraphListener {

    @BindView(R.id.gv_hsf_altitude_distance) SSGraphView altitudeDistanceGraph;

    @BindView(R.id.btn_hsf_details) ImageButton activityImageButton;
    @BindView(R.id.fftv_hsf_name) FontFitTextView nameValue;
    @BindView(R.id.fftv_hsf_comment) FontFitTextView commentValue;
    @BindView(R.id.tv_hsf_max_speed_title) TextView maxSpeedTitle;
    @BindView(R.id.tv_hsf_max_speed_value) TextView maxSpeedValue;
    @BindView(R.id.fftv_hsf_avg_speed_title) FontFitTextView avgSpeedTitle;
    @BindView(R.id.tv_hsf_avg_speed_value) TextView avgSpeedValue;
    @BindView(R.id.tv_hsf_distance_title) TextView distanceTitle;
    @BindView(R.id.tv_hsf_distance_value) TextView distanceValue;
    @BindView(R.id.tv_hsf_bottom_distance_title) TextView bottomDistanceTitle;
    @BindView(R.id.tv_hsf_bottom_distance_value) TextView bottomDistanceValue;
    @BindView(R.id.tv_hsf_vertical_title) TextView verticalTitle;
    @BindView(R.id.tv_hsf_vertical_value) TextView verticalValue;
    @BindView(R.id.tv_hsf_ascent_vertical_title) TextView ascentVerticalTitle;
    @BindView(R.id.tv_hsf_ascent_vertical_value) TextView ascentVerticalValue;
    @BindView(R.id.tv_hsf_bottom_vertical_title) TextView bottomVerticalTitle;
    @BindView(R.id.tv_hsf_bottom_vertical_value) TextView bottomVerticalValue;
    @BindView(R.id.tv_hsf_run_count) TextView runCount;
    @BindView(R.id.fftv_hsf_runs_title) FontFitTextView runCountTitle;
    @BindView(R.id.tv_hsf_slope_value) TextView slopeValue;
    @BindView(R.id.fftv_hsf_slope_title) FontFitTextView slopeTitle;
    @BindView(R.id.tv_hsf_max_altitude_value) TextView altitudeMaxValue;
    @BindView(R.id.tv_hsf_min_altitude_value) TextView altitudeMinValue;
    @BindView(R.id.tv_hsf_delta_altitude_value) TextView altitudeDeltaValue;
    @BindView(R.id.tv_hsf_duration) TextView durationValue;
    @BindView(R.id.tv_hsf_start) TextView start;
    @BindView(R.id.tv_hsf_finish) TextView finish;
    @BindView(R.id.rl_hsf_metrics_container) RelativeLayout metricsContainer;
    @BindView(R.id.tv_hsf_ascent_distance_title) TextView ascentDistanceTitle;
    @BindView(R.id.tv_hsf_ascent_distance_value) TextView ascentDistanceValue;

    /**
     * Each measure has one label per unit system in the layout; dimUnitLabels fades whichever
     * label of each pair is not in use.
     */
    @BindView(R.id.tv_hsf_speed_mph) TextView speedUnitMPH;
    @BindView(R.id.tv_hsf_speed_kmh) TextView speedUnitKMH;

    @BindView(R.id.tv_hsf_distance_mi) TextView distanceUnitMi;
    @BindView(R.id.tv_hsf_distance_km) TextView distanceUnitKM;

    @BindView(R.id.tv_hsf_vertical_ft) TextView verticalUnitFt;
    @BindView(R.id.tv_hsf_vertical_m) TextView verticalUnitM;

    @BindView(R.id.tv_hsf_altitude_ft) TextView altitudeUnitFt;
    @BindView(R.id.tv_hsf_altitude_m) TextView altitudeUnitM;

    /**
     * Holds the ButterKnife binding made in onCreateView, which is released in onDestroyView.
     */
    private Unbinder unbinder;

    /**
     * Reset to false on every view creation and set true by the first onGraphReady, so the data
     * source is handed to the graph once per view.
     */
    private boolean graphReady;
    /**
     * Read once in onCreateView; updateGraphData and dimUnitLabels use this copy, while showTrack
     * asks UnitPreferences again on each call.
     */
    private boolean metricUnits;
    /**
     * Running sums kept between updateGraphData calls, so later calls extend the curve from the
     * last appended point without re-walking earlier points.
     */
    private double totalDistance;
    private double smoothedAltitude; // used for graphing
    /**
     * Cached across updates so new track points are appended instead of rebuilt; null until the
     * first updateGraphData or after a forced refresh.
     */
    private GraphData graphData;
    public GraphConfig altitudeGraphOptions;
    public GraphConfig distanceGraphOptions;
    public GraphStyle altitudeGraphStyle;

    /**
     * Downhill types get triangle-prefixed titles that separate descent from ascent figures. Other
     * types relabel the descent rows and turn the run-count title into a slope title, because
     * showTrack then puts the average ascent slope in that field.
     */
    private void updateTitles(boolean skiing) {
        if(skiing) {
            maxSpeedTitle.setText(String.format("\u25BC %s", getString(R.string.max_speed_caps)));
            avgSpeedTitle.setText(String.format("\u25BC %s", getString(R.string.avg_caps)));
            distanceTitle.setText(String.format("\u25BC %s", getString(R.string.ski_distance_caps)));
            bottomDistanceTitle.setText(getString(R.string.total_caps));
            verticalTitle.setText(String.format("\u25BC %s", getString(R.string.ski_vertical_caps)));
            ascentVerticalTitle.setText(String.format("\u25B2 %s", getString(R.string.ascent_caps).toUpperCase()));
            bottomVerticalTitle.setText(getString(R.string.total_caps));
            runCountTitle.setText(String.format("\u25BC %s", getString(R.string.runs_caps)));
        } else {
            maxSpeedTitle.setText(getString(R.string.max_speed_caps));
            avgSpeedTitle.setText(getString(R.string.avg_caps));
            distanceTitle.setText(getString(R.string.distance).toUpperCase());
            bottomDistanceTitle.setText(String.format("\u25BC %s", getString(R.string.descent).toUpperCase()));
            verticalTitle.setText(getString(R.string.vertical).toUpperCase());
            bottomVerticalTitle.setText(String.format("\u25BC %s", getString(R.string.descent).toUpperCase()));
            runCountTitle.setText(String.format("\u25E2 %s", getString(R.string.slope_caps)));
        }

        // Titles and values depend on the same activity type, so the values are refilled right
        // after the titles change.
        showTrack(TrackManager.getInstance().getCurrentTrack());
    }

    @Override
    public void onGraphReady(SSGraphView graphView) {
        // The graph may report ready more than once; the flag limits the data hand-off to the
        // first report for this view.
        if (!graphReady) {
            graphReady = true;
            refreshAltitudeGraph(false);
        }
    }

    /**
     * Without force, the graph receives the current cached graphData. With force, the cache is
     * dropped and the graph gets null; the next updateGraphData then starts a new GraphData from
     * the first point.
     */
    public void refreshAltitudeGraph(boolean force) {
        if (altitudeDistanceGraph != null) {
            if(force) {
                graphData = null;
            }

            altitudeDistanceGraph.setDataSource(graphData);
        }
    }

    /**
     * Renders the metrics panel into an offscreen bitmap at its current size. The panel must
     * already be laid out, because Bitmap.createBitmap rejects a zero width or height.
     */
    public Bitmap createMetricsBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(metricsContainer.getWidth(), metricsContainer.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Lays the container out again at its existing bounds so its children have positions
        // before drawing onto the canvas.
        metricsContainer.layout(metricsContainer.getLeft(), metricsContainer.getTop(), metricsContainer.getRight(), metricsContainer.getBottom());
        metricsContainer.draw(canvas);
        return bitmap;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matches the request code passed in trackDetailsPressed; the result code and intent are
        // not read, and the display is simply redrawn from the manager's current track.
        if (requestCode == 921) {
            showTrack(TrackManager.getInstance().getCurrentTrack());
            refreshTrackDisplay();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_history_stats, container, false);
        unbinder = ButterKnife.bind(this, view);

        // The unit choice is frozen here for this view, so graph data and dimmed labels follow the
        // preference at view creation.
        metricUnits = UnitPreferences.isMetric();
        slopeTitle.setText(String.format("\u25E3 %s", getString(R.string.slope_caps)));
        ascentDistanceTitle.setText(String.format("\u25B2 %s", getString(R.string.ascent_caps).toUpperCase()));
        ascentVerticalTitle.setText(String.format("\u25B2 %s", getString(R.string.ascent_caps).toUpperCase()));

        altitudeGraphStyle = new GraphStyle(false,
                App.getAppContext().getResources().getColor(R.color.skitracks_blue),
                0,
                true,
                0xFF3A45AD,
                0xFF3A45AD,
                0xFFFFFFFF,
                true,
                0xFFFFFFFF,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        1, App.getAppContext().getResources().getDisplayMetrics()),
                false);

        // Registering as listener before data exists lets onGraphReady supply the data once the
        // view can draw it.
        altitudeDistanceGraph.setListener(this);
        altitudeDistanceGraph.setStyle(altitudeGraphStyle);

        altitudeGraphOptions = new GraphConfig();
        altitudeGraphOptions.setShowGrid(true);
        altitudeGraphOptions.setLabelTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, App.getAppContext().getResources().getDisplayMetrics()));
        altitudeGraphOptions.setRangePadding(0.05);
        // The two tick arguments are 9dp and 1.5dp converted to pixels for the current screen
        // density.
        altitudeGraphOptions.setTickSize(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, App.getAppContext().getResources().getDisplayMetrics()),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, App.getAppContext().getResources().getDisplayMetrics())
        );

        distanceGraphOptions = new GraphConfig();
        distanceGraphOptions.setShowGrid(true);
        // The distance axis uses no range padding and shows units, while the altitude axis pads
        // its range by 5 percent.
        distanceGraphOptions.setAxisType(GraphConfig.AxisType.DISTANCE);
        distanceGraphOptions.setLabelTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, App.getAppContext().getResources().getDisplayMetrics()));
        distanceGraphOptions.setRangePadding(0.0);
        distanceGraphOptions.setTickSize(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, App.getAppContext().getResources().getDisplayMetrics()),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, App.getAppContext().getResources().getDisplayMetrics())
        );
        distanceGraphOptions.setShowUnits(true);

        // prepare data before passing to graph
        updateGraphData();

        altitudeDistanceGraph.setAxisConfigs(distanceGraphOptions, altitudeGraphOptions);
        // A new view starts unready even when the fragment instance is reused, so onGraphReady
        // hands the data to the newly bound graph.
        graphReady = false;

        dimUnitLabels();
        showTrack(TrackManager.getInstance().getCurrentTrack());

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the bindings made in onCreateView; bound views must not be touched after this.
        unbinder.unbind();
    }

    @Override
    public void onPause() {
        super.onPause();
        CCTrack track = TrackManager.getInstance().getCurrentTrack();
        // Matches the setListener call in onResume, so track callbacks only arrive while the
        // fragment is resumed.
        if (track != null) track.clearListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshTrackDisplay();
        CCTrack track = TrackManager.getInstance().getCurrentTrack();
        // The display is refreshed before the listener is attached, so later callbacks only need
        // to patch name and comment.
        if (track != null) track.setListener(this);

        // Assumes the host is an AppCompatActivity; the cast throws ClassCastException otherwise.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) actionBar.setTitle(getString(R.string.title_activity_history));
    }

    /**
     * Turns track points into graph X values (cumulative distance) and Y values (smoothed
     * altitude) in the frozen unit system, then recomputes both axes' ticks. Nothing happens when
     * there is no current track. A track with one point gets a GraphData but no points or ticks.
     */
    public void updateGraphData() {
        CCTrack track = TrackManager.getInstance().getCurrentTrack();
        if (track != null) {
            List<TrackPoint> trackPoints = track.getPoints();
            // With level 1, only index 0 takes the initialising branch; every later index smooths
            // against its predecessor.
            final int smoothingLevel = 1;
            if (graphData == null) {
                graphData = new GraphData();
            } else {
                // A track shorter than the stored series can only mean it was restarted, so the
                // old series is discarded before rebuilding.
                if (trackPoints.size() < graphData.getYValues().size()) {
                    // track was reset
                    graphData.clear();
                }
            }

            if (trackPoints.size() > 1) {

                // altitude data
                int startingIndex = graphData.getPointCount();
                int count = trackPoints.size();
                // Resumes from the count already in graphData; with 10 stored points and 14 track
                // points, indices 10 to 13 are added.
                for (int index = startingIndex; index < count; index++) {

                    // Index 0 seeds the running sums: zero distance and the first point's raw
                    // altitude.
                    if (index < smoothingLevel) {
                        totalDistance = 0;
                        smoothedAltitude = 0;
                        if (index == 0) {
                            smoothedAltitude = trackPoints.get(0).altitude;
                        }
                    } else {
                        TrackPoint nextPoint = trackPoints.get(index);
                        TrackPoint previousPoint = trackPoints.get(index - 1);

                        double distanceToAdd = DistanceFormatter.distanceBetween(previousPoint, nextPoint, false);
                        totalDistance += distanceToAdd;
                        // Exponential smoothing at weight 0.2. For example, a smoothed 1000 and a
                        // new point at 1100 give 1000 × 0.8 + 1100 × 0.2 = 1020.
                        smoothedAltitude = smoothedAltitude * 0.8 + nextPoint.altitude * 0.2;
                    }

                    if (index >= 0) {

                        // X and Y are converted as they are stored, so a unit change needs a
                        // forced rebuild to take effect.
                        if (metricUnits) {
                            graphData.getXValues().add(UnitConverter.toKm(totalDistance));
                            graphData.getYValues().add(smoothedAltitude);
                        } else {
                            graphData.getXValues().add(UnitConverter.toMiles(totalDistance));
                            graphData.getYValues().add(UnitConverter.toFeet(smoothedAltitude));
                        }
                    }
                }

                // Ticks are recomputed from the whole series on every call, because new points can
                // widen the min-max range.
                altitudeGraphOptions.setTicks(
                        AxisRangeCalculator.calculateTicks(
                                graphData.getMinY(),
                                graphData.getMaxY(),
                                altitudeGraphOptions.rangePadding,
                                altitudeGraphOptions.labelTextSize,
                                5
                        ));
                // The interval is the gap between the first two ticks, for example 1500 − 1000 =
                // 500. It is updated only when more than two ticks exist; otherwise the previous
                // interval stays.
                if (altitudeGraphOptions.ticks.size() > 2) {
                    altitudeGraphOptions.tickInterval = altitudeGraphOptions.ticks.get(1) - altitudeGraphOptions.ticks.get(0);
                }

                distanceGraphOptions.setTicks(
                        AxisRangeCalculator.calculateTicks(
                                graphData.getMinX(),
                                graphData.getMaxX(),
                                distanceGraphOptions.rangePadding,
                                distanceGraphOptions.labelTextSize,
                                5
                        ));
                if (distanceGraphOptions.ticks.size() > 2) {
                    distanceGraphOptions.tickInterval = distanceGraphOptions.ticks.get(1) - distanceGraphOptions.ticks.get(0);
                }
            }
        }
    }

    public void dimUnitLabels() {
        // A zero-length animation from 0.3 to 0.3 with fillAfter keeps the label drawn at 30
        // percent opacity indefinitely.
        AlphaAnimation animation = new AlphaAnimation(0.3f, 0.3f);
        animation.setDuration(0);
        animation.setFillAfter(true);

        // Metric mode fades the imperial labels; imperial mode fades the metric ones.
        if (metricUnits) {
            speedUnitMPH.startAnimation(animation);
            distanceUnitMi.startAnimation(animation);
            verticalUnitFt.startAnimation(animation);
            altitudeUnitFt.startAnimation(animation);
        } else {
            speedUnitKMH.startAnimation(animation);
            distanceUnitKM.startAnimation(animation);
            verticalUnitM.startAnimation(animation);
            altitudeUnitM.startAnimation(animation);
        }
    }

    public void refreshTrackDisplay() {
        CCTrack track = TrackManager.getInstance().getCurrentTrack();

        // Without a current track, the type comes from the stored "activity_preference",
        // defaulting to skiing. getActivity() must be non-null here, so this runs only while
        // attached.
        ActivityType trackType = track != null ?
                track.activityType : ActivityType.fromString(
                PreferenceManager.getDefaultSharedPreferences(App.getAppContext())
                        .getString("activity_preference", getActivity().getString(R.string.activity_skiing)));
        activityImageButton.setImageResource(ActivityType.getIconResource(trackType));

        updateTitles(ActivityType.isDownhill(trackType));
    }

    @OnClick(R.id.btn_hsf_details)
    public void trackDetailsPressed() {
        // Uses the same request code that onActivityResult checks, so returning from details
        // redraws this screen.
        startActivityForResult(
                TrackDetailsActivity.Companion.createIntent(getContext(), TrackDetailsMode.HISTORY),
                921);
    }

    @SuppressLint("DefaultLocale")
    public void showTrack(CCTrack track) {
        if (track != null) {

            // Font sizes are reset to their base values and refit on each call, so fitted text
            // starts from the same size every time.
            nameValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
            nameValue.refitText();
            commentValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            commentValue.refitText();

            // A null name or comment leaves whatever text the view already shows.
            if (track.name != null) {
                nameValue.setText(track.name);
            }
            if (track.comment != null) {
                commentValue.setText(track.comment);
            }

            CCTrackMetrics trackMetrics = track.getMetrics();
            double maxSpeed = trackMetrics.maxDescentSpeed;
            double avgSpeed = trackMetrics.avgDescentSpeed;
            double distance = trackMetrics.descentDistance;
            double ascentDistance = trackMetrics.ascentDistance;
            double bottomDistance = trackMetrics.totalDistance;
            double verticalDescent = trackMetrics.descentVertical;
            double verticalAscent = trackMetrics.ascentVertical;
            // For downhill types, the bottom vertical row is the sum of ascent and descent
            // vertical.
            double bottomVertical = verticalAscent + verticalDescent;
            double altitudeMax = trackMetrics.maxAltitude;
            double altitudeMin = trackMetrics.minAltitude;
            double altitudeDelta = altitudeMax - altitudeMin;
            double averageSlope = trackMetrics.avgDescentSlope;

            // The type is read from the manager's current track, not from the track passed in.
            if (!ActivityType.isDownhill(
                    TrackManager.getInstance().getCurrentTrack().activityType)) {
                // For non-downhill types, the rows are repurposed: the main distance row shows
                // total distance, and the bottom distance row shows descent distance.
                maxSpeed = trackMetrics.maxSpeed;
                avgSpeed = trackMetrics.avgSpeed;
                distance = trackMetrics.totalDistance;
                bottomDistance = trackMetrics.descentDistance;
                bottomVertical = trackMetrics.descentVertical;

                // The run-count field shows the average ascent slope, rounded to whole degrees,
                // instead of a run count.
                this.runCount.setText(String.format("%.0f\u00B0", trackMetrics.avgAscentSlope));
                // Here bottomVertical already holds descent vertical, so the main vertical row
                // becomes ascent plus descent; 300 up and 250 down show 550.
                verticalDescent = trackMetrics.ascentVertical + bottomVertical;

            } else {
                this.runCount.setText(String.format("%d", trackMetrics.runCount));
            }

            // UI values for speed, altitude, and distance values are formatted depending on unit type
            if (UnitPreferences.isMetric()) {
                // The metric branch converts speed and distance only; vertical and altitude values
                // are shown in the units CCTrackMetrics supplies.
                maxSpeed = UnitConverter.toKmh(maxSpeed);
                avgSpeed = UnitConverter.toKmh(avgSpeed);
                distance = UnitConverter.toKm(distance);
                ascentDistance = UnitConverter.toKm(ascentDistance);
                bottomDistance = UnitConverter.toKm(bottomDistance);
            } else {
                maxSpeed = UnitConverter.toMph(maxSpeed);
                avgSpeed = UnitConverter.toMph(avgSpeed);
                distance = UnitConverter.toMiles(distance);
                ascentDistance = UnitConverter.toMiles(ascentDistance);
                bottomDistance = UnitConverter.toMiles(bottomDistance);
                verticalDescent = UnitConverter.toFeet(verticalDescent);
                verticalAscent = UnitConverter.toFeet(verticalAscent);
                bottomVertical = UnitConverter.toFeet(bottomVertical);
                // Altitudes are converted only when altitudeMax differs from -99999.0; the same
                // check below leaves the altitude views untouched in that case.
                if(altitudeMax != -99999.0) {
                    altitudeMax = UnitConverter.toFeet(altitudeMax);
                    altitudeMin = UnitConverter.toFeet(altitudeMin);
                    altitudeDelta = altitudeMax - altitudeMin;
                }
            }

            double duration = track.duration;
            double startTime = track.getStartTime();
            double endTime = track.getEndTime();
            int secondsFromGMT = track.secondsFromGmt;

            maxSpeedValue.setText(String.format("%.1f", maxSpeed));
            avgSpeedValue.setText(String.format("%.1f", avgSpeed));
            distanceValue.setText(String.format("%.1f", distance));
            ascentDistanceValue.setText(String.format("%.1f", ascentDistance));
            bottomDistanceValue.setText(String.format("%.1f", bottomDistance));
            verticalValue.setText(String.format("%.0f", verticalDescent));
            ascentVerticalValue.setText(String.format("%.0f", verticalAscent));
            bottomVerticalValue.setText(String.format("%.0f", bottomVertical));

            if (altitudeMax != -99999.0) {
                altitudeMaxValue.setText(String.format("%.0f", altitudeMax));
                altitudeMinValue.setText(String.format("%.0f", altitudeMin));
                altitudeDeltaValue.setText(String.format("%.0f", altitudeDelta));
            }

            slopeValue.setText(String.format("%.0f\u00B0", averageSlope));
            durationValue.setText(DurationFormatter.format(duration));

            // Times are seconds, cast to long before scaling to milliseconds, so fractions are
            // dropped. The offset is also seconds: 3600 gives a zone of +3,600,000 ms.
            start.setText(DateFormatter.format(new DateTime((long) startTime * 1000L, DateTimeZone.forOffsetMillis(secondsFromGMT * 1000))));
            finish.setText(DateFormatter.format(new DateTime((long) endTime * 1000L, DateTimeZone.forOffsetMillis(secondsFromGMT * 1000))));
        }
    }

    @Override
    public void onTrackNameChanged(String name) {
        // Called by the track while this fragment is its listener, between onResume and onPause.
        nameValue.setText(name);
    }

    @Override
    public void onTrackCommentChanged(String comment) {
        commentValue.setText(comment);
    }

    @Override
    public void onActivityTypeChanged(ActivityType trackType) {

    }
}
