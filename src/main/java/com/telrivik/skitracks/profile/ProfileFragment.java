/*
 * Shows speed and altitude over time for one ski track: either the recorder's current track or a
 * stored track picked by id. newInstance packs the mode and id into arguments, onCreate injects
 * storage, recorder and schedulers, and onCreateView reads the mode and registers this fragment
 * with both graph views. Nothing is drawn until both graphs report loaded through onLoaded;
 * renderGraphs then builds the axes, turns the track's locations into windowed speed and elevation
 * series and hands them to the graphs. In recording mode, a recorder-state subscription redraws
 * the track whenever recording stops.
 */
package com.telrivik.skitracks.profile;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.scheduling.SchedulerProvider;
import com.telrivik.graphs.AxisStyle;
import com.telrivik.graphs.GraphData;
import com.telrivik.graphs.LineStyle;
import com.telrivik.graphs.SSGraphView;
import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.SkiTracksApplication;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.dataobjects.CCTrackLocation;
import com.telrivik.skitracks.dataobjects.CCTrackMetricsItem;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;
import com.telrivik.skitracks.recording.RecordingController;
import com.telrivik.skitracks.recording.RecordingState;
import com.telrivik.skitracks.utils.AxisTickCalculator;
import com.telrivik.skitracks.utils.AppPreferences;
import com.telrivik.skitracks.utils.GeoUtils;
import com.telrivik.skitracks.utils.TickCalculator;
import com.telrivik.skitracks.utils.TimeFormats;
import com.telrivik.skitracks.utils.UnitConverter;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import timber.log.Timber;

import java.util.ArrayList;

public class ProfileFragment extends Fragment implements SSGraphView.GraphLoadedListener {

    private SSGraphView speedGraph;
    private SSGraphView altitudeGraph;

    /**
     * Each flag is set when its graph calls onLoaded; graphsReady becomes true once both have, and
     * renderGraphs does nothing while it is false.
     */
    private boolean speedReady = false;
    private boolean altitudeReady = false;
    private boolean graphsReady = false;

    /**
     * Read from the arguments only while null, so the value survives a recreated view.
     */
    private ProfileMode mode;
    /**
     * Cache filled lazily by loadTrack and replaced by showTrack, setTrack and showRecordingTrack.
     */
    private CCTrack track;

    /**
     * Current recorder-state subscription, created only in RECORDING mode.
     */
    private Disposable subscription;

    /**
     * Package-private so ProfileFragmentMembersInjector can set it; supplies stored tracks and
     * their locations in HISTORY mode.
     */
    LocalTrackStorage syncManager;

    /**
     * Provides the current track in RECORDING mode and the state stream watched by
     * subscribeToRecording.
     */
    RecordingController recorder;

    /**
     * Supplies the computation and main-thread schedulers used by the recording subscription.
     */
    SchedulerProvider eventBus;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injected here, before onCreateView, because loadTrack there already needs recorder or
        // syncManager.
        injectDependencies();
    }

    //Begin View setup methods

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View topView = inflater.inflate(R.layout.frag_profile, container, false);

        // Throws when the fragment was built without arguments instead of through newInstance.
        if (mode == null) {
            if (getArguments() == null) {
                throw new IllegalStateException("Must call newInstance");
            }
            mode = (ProfileMode)getArguments().getSerializable("profile_mode");
        }

        // Freshly inflated graphs must both report loaded again before rendering; without this
        // reset, onLoaded would return early and the new views would stay empty.
        speedReady = altitudeReady = graphsReady = false;

        // set up the speed graph
        speedGraph = topView.findViewById(R.id.speed_graph_view);
        // Registering this fragment makes each graph call onLoaded once it has loaded.
        speedGraph.setListener(this);
        speedGraph.setGraphType(SSGraphView.GraphType.CUSTOM);

        // set up the altitude graph
        altitudeGraph = topView.findViewById(R.id.altitude_graph_view);
        altitudeGraph.setListener(this);
        altitudeGraph.setGraphType(SSGraphView.GraphType.CUSTOM);

        // This call also fills the cache, so the two calls after it reuse the same track.
        if (loadTrack() != null) {
            speedGraph.setTimezone(loadTrack().getTz());
            altitudeGraph.setTimezone(loadTrack().getTz());
        }

        return topView;
    }

    private void injectDependencies() {
        ProfileComponent.Builder builder = ProfileComponent.builder();
        // The application context must be a SkiTracksApplication, or the cast throws.
        builder.setApplicationComponent(((SkiTracksApplication)CoreApplication.getAppContext()).getComponent());
        builder.build().inject(this);
    }

    private void setTrack(CCTrack track) {
        this.track = track;
        // When not attached, the track is only stored; a later renderGraphs call reads it from the
        // cache.
        if (getActivity() != null && getActivity().getResources() != null) {
            showTrack(loadTrack());
        }
    }

    /**
     * Loads only when nothing is cached, so a null from the recorder is tried again on the next
     * call; a stored track gets its locations loaded separately and attached to its segment.
     */
    private CCTrack loadTrack() {
        if (track == null) {
            if (mode == ProfileMode.RECORDING) {
                track = recorder.getCurrentTrack();
            } else if (mode == ProfileMode.HISTORY) {
                // Bundle.getInt gives 0 when track_id was never put.
                track = syncManager.getTrackById(getArguments().getInt("track_id"));
                track.getTrackSegment().setLocations(syncManager.getTrackLocations(track));
            }
        }

        return track;
    }

    public static ProfileFragment newInstance(ProfileMode mode, Integer trackId) {
        Bundle args = new Bundle();
        args.putSerializable("profile_mode", mode);

        // The id is optional and read only in HISTORY mode.
        if (trackId != null) {
            args.putInt("track_id", trackId);
        }

        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void subscribeToRecording() {
        // The state stream is subscribed on a computation thread and delivered on the main thread,
        // where the views may be touched; each STOPPED state replaces the cached track with the
        // recorder's current one and redraws.
        subscription = recorder.getStateSubject()
                .subscribeOn(eventBus.computation())
                .observeOn(eventBus.mainThread())
                .subscribe((Consumer<RecordingState>) state -> {
                    if (state == RecordingState.STOPPED) {
                        setTrack(recorder.getCurrentTrack());
                    }
                });
    }

    private void renderGraphs() {

        // Called from several places; it stays a no-op until onLoaded has seen both graphs.
        if (!graphsReady) return;

        // Needs an attached activity, both for resources and for the error dialog.
        Resources res = getActivity().getResources();

        CCTrack track = loadTrack();
        // A track that cannot be loaded shows an alert instead of graphs.
        if (track == null) {
            Timber.e("Current track is null. Need to restart.");
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

            alert.setTitle(res.getString(R.string.error_loading_track));
            alert.setMessage(res.getString(R.string.error_loading_track_message));
            alert.setPositiveButton(res.getString(R.string.ok), null);
            alert.show();
        }
        else {
            // Read once per render, so a change of units shows on the next render.
            final boolean METRIC_MODE = AppPreferences.isMetricUnits();

            // xaxis is time for x axis
            AxisStyle timeAxisStyle = new AxisStyle();
            timeAxisStyle.setType(AxisStyle.AxisType.TIME);
            // In seconds: a positive trimmed finish is used as is, otherwise the current time,
            // where for example 90,500 ms becomes 90.5; the axis label is formatted from it in the
            // track's timezone.
            double finishTime = loadTrack().getTrimmedFinish() > 0 ? loadTrack().getTrimmedFinish() : System.currentTimeMillis()/1000.0;
            timeAxisStyle.setLabel(TimeFormats.formatDateShort(finishTime, loadTrack().getTz()));
            // Sizes are given in sp and dp and converted to pixels with the display metrics; for
            // example, 9 dp is 18 px at density 2.
            timeAxisStyle.setLabelSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, CoreApplication.getAppContext().getResources().getDisplayMetrics()));
            timeAxisStyle.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, CoreApplication.getAppContext().getResources().getDisplayMetrics()));
            timeAxisStyle.setScale(0.0);
            timeAxisStyle.setOffsetAndWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, CoreApplication.getAppContext().getResources().getDisplayMetrics()), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, CoreApplication.getAppContext().getResources().getDisplayMetrics()));

            // y-axis for altitude graph
            String altitudeUnit;
            String speedUnit;
            // Metric shows metres and km/h, otherwise feet and mph; the value conversion below
            // follows the same choice.
            if (METRIC_MODE) {
                altitudeUnit = res.getString(R.string.m);
                speedUnit = res.getString(R.string.kmh);
            }
            else {
                altitudeUnit = res.getString(R.string.ft);
                speedUnit = res.getString(R.string.mph_caps);
            }

            AxisStyle yAxisStyleAlt = new AxisStyle();
            yAxisStyleAlt.setLabel(res.getString(R.string.altitude) + " (" + altitudeUnit + ")");
            yAxisStyleAlt.setLabelSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, CoreApplication.getAppContext().getResources().getDisplayMetrics()));
            yAxisStyleAlt.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, CoreApplication.getAppContext().getResources().getDisplayMetrics()));
            yAxisStyleAlt.setScale(0.05);
            yAxisStyleAlt.setOffsetAndWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, CoreApplication.getAppContext().getResources().getDisplayMetrics()), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, CoreApplication.getAppContext().getResources().getDisplayMetrics()));
            yAxisStyleAlt.setTickDimensions(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, CoreApplication.getAppContext().getResources().getDisplayMetrics()), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, CoreApplication.getAppContext().getResources().getDisplayMetrics()));

            // y-axis for speed graph
            AxisStyle yAxisStyleSpeed = new AxisStyle();
            yAxisStyleSpeed.setLabel(res.getString(R.string.speed) + " (" + speedUnit + ")");
            yAxisStyleSpeed.setLabelSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, CoreApplication.getAppContext().getResources().getDisplayMetrics()));
            yAxisStyleSpeed.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, CoreApplication.getAppContext().getResources().getDisplayMetrics()));
            yAxisStyleSpeed.setScale(0.05);
            // Only the speed axis sets includeZero, and that value is passed to both of its tick
            // calculations below.
            yAxisStyleSpeed.setIncludeZero(true);
            yAxisStyleSpeed.setOffsetAndWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, CoreApplication.getAppContext().getResources().getDisplayMetrics()), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, CoreApplication.getAppContext().getResources().getDisplayMetrics()));
            yAxisStyleSpeed.setTickDimensions(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, CoreApplication.getAppContext().getResources().getDisplayMetrics()), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, CoreApplication.getAppContext().getResources().getDisplayMetrics()));

            // configure graphs: set styles, axes, and data
            altitudeGraph.setStyle(new LineStyle(true,Color.argb(41,255,255,255),Color.TRANSPARENT,true,Color.BLUE,0, Color.BLUE, true, Color.GRAY, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, CoreApplication.getAppContext().getResources().getDisplayMetrics()), true));
            // Both graphs share this one timeAxisStyle object, so tick values set on it later
            // apply to both.
            altitudeGraph.setAxes(timeAxisStyle, yAxisStyleAlt);

            speedGraph.setStyle(new LineStyle(true, Color.argb(41, 255, 255, 255), Color.TRANSPARENT, true, Color.RED, 0, Color.RED, true, Color.GRAY, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, CoreApplication.getAppContext().getResources().getDisplayMetrics()), true));
            speedGraph.setAxes(timeAxisStyle, yAxisStyleSpeed);

            // convert CCTrackLocation to Location
            ArrayList<Location> locationList = new ArrayList<>();
            for (CCTrackLocation location : loadTrack().getLocations()) {
                locationList.add(location.toLocation());
            }

            // At least two fixes are needed for a time span and metrics; otherwise both graphs are
            // cleared.
            if (locationList.size() > 1) {

                GraphData altitudeGraphData = new GraphData();
                ArrayList<Double> altitudeYValues = new ArrayList<>();

                GraphData speedGraphData = new GraphData();
                ArrayList<Double> speedYValues = new ArrayList<>();
                ArrayList<Double> speedXValues = new ArrayList<>();

                // Speed uses a 100 s window. The distance window is trackTime / 200 but never
                // below 5 s: a 7200 s track gets 36 s, while a 600 s track gives 3 s and keeps 5
                // s.
                final float SPEED_WINDOW_SECONDS = 100;
                final float DISTANCE_WINDOW_SECONDS = 5;
                // Span from the first to the last fix in seconds, since getTime is in
                // milliseconds.
                double trackTime = locationList.get(locationList.size() - 1).getTime() / 1000f - locationList.get(0).getTime() / 1000f;

                for (CCTrackMetricsItem item : GeoUtils.computeMetrics(loadTrack(), locationList, SPEED_WINDOW_SECONDS, Math.max(DISTANCE_WINDOW_SECONDS, (float) trackTime / 200f)).getTrackMetricsItems()) {
                    double velocity = item.getVelocity();
                    double elevation = item.getElevation();
                    double timestamp = item.getTimestamp();

                    // Metric mode converts only the speed to km/h and leaves elevation unchanged;
                    // imperial converts speed to mph and elevation to feet.
                    if (METRIC_MODE) {
                        velocity = UnitConverter.msToKmh(velocity);
                    } else {
                        velocity = UnitConverter.metersPerSecondToMph(velocity);
                        elevation = UnitConverter.metersToFeet(elevation);
                    }

                    speedYValues.add(velocity);
                    altitudeYValues.add(elevation);
                    // Both series share these metric timestamps as X values.
                    speedXValues.add(timestamp);
                }

                // Covers computeMetrics returning no items, in which case both graphs are cleared.
                if (speedYValues.size() > 0 && altitudeYValues.size() > 0) {

                    // set graph data
                    altitudeGraphData.setXValues(speedXValues);
                    altitudeGraphData.setYValues(altitudeYValues);

                    speedGraphData.setXValues(speedXValues);
                    speedGraphData.setYValues(speedYValues);

                    // change margins to account for y-axis tick labels
                    Double ymax_alt = altitudeGraphData.getYMax();
                    Double ymax_speed = speedGraphData.getYMax();
                    float graphTopMargin =  Math.max(SSGraphView.measureLabelWidth(yAxisStyleAlt, (ymax_alt > ymax_speed ? ymax_alt : ymax_speed).doubleValue(), altitudeGraph.style), SSGraphView.measureLabelWidth(yAxisStyleSpeed, (ymax_alt > ymax_speed ? ymax_alt : ymax_speed).doubleValue(), speedGraph.style));
                    altitudeGraph.setLeftMargin(graphTopMargin);
                    speedGraph.setLeftMargin(graphTopMargin);

                    // Measured once with the altitude graph's style and applied to both, since
                    // they share the time axis.
                    float graphBottomMargin = SSGraphView.measureBottomMargin(timeAxisStyle, altitudeGraph.style);
                    altitudeGraph.setBottomMargin(graphBottomMargin);
                    speedGraph.setBottomMargin(graphBottomMargin);

                    // y axis tick values
                    yAxisStyleAlt.setTickValues(TickCalculator.majorTicksLimited(altitudeGraphData.getYMin(), altitudeGraphData.getYMax(),  yAxisStyleAlt.includeZero, yAxisStyleAlt.scale, 5));
                    yAxisStyleAlt.setGridValues(TickCalculator.majorTicks(altitudeGraphData.getYMin(), altitudeGraphData.getYMax(),  yAxisStyleAlt.includeZero, yAxisStyleAlt.scale));

                    // formatSample is the step between the first two ticks, for example 500 for
                    // ticks 1000, 1500, 2000; it is set only when there are more than two ticks.
                    if (yAxisStyleAlt.tickValues.size() > 2) {
                        yAxisStyleAlt.formatSample = yAxisStyleAlt.tickValues.get(1) - yAxisStyleAlt.tickValues.get(0);
                    }

                    yAxisStyleSpeed.setTickValues(TickCalculator.majorTicksLimited(speedGraphData.getYMin(), speedGraphData.getYMax(), yAxisStyleSpeed.includeZero, yAxisStyleSpeed.scale, 5));
                    yAxisStyleSpeed.setGridValues(TickCalculator.majorTicks(speedGraphData.getYMin(), speedGraphData.getYMax(), yAxisStyleSpeed.includeZero, yAxisStyleSpeed.scale));

                    if (yAxisStyleSpeed.tickValues.size() > 2) {
                        yAxisStyleSpeed.formatSample = yAxisStyleSpeed.tickValues.get(1) - yAxisStyleSpeed.tickValues.get(0);
                    }

                    // Computed from the shared X range and stored on timeAxisStyle, so both graphs
                    // use these time ticks.
                    timeAxisStyle.setTickValues(AxisTickCalculator.calculateAxisValues(altitudeGraphData.getXMin(), altitudeGraphData.getXMax(), 1, 5));

                    // A track with no movement has a speed maximum of 0; if the calculation then
                    // returns no ticks, 0 is added so the speed axis still gets a label.
                    if (ymax_speed == 0 && yAxisStyleSpeed.tickValues.size() == 0) {
                        yAxisStyleSpeed.tickValues.add(ymax_speed);
                    }

                    // Data sources are set last, after every style, margin and tick list above is
                    // in place.
                    altitudeGraph.setDataSource(altitudeGraphData);
                    speedGraph.setDataSource(speedGraphData);
                } else {
                    altitudeGraph.setDataSource(null);
                    speedGraph.setDataSource(null);
                }
            } else {
                altitudeGraph.setDataSource(null);
                speedGraph.setDataSource(null);
            }
        }
    }

    // recording methods

    private void subscribeIfRecording() {
        if (mode == ProfileMode.RECORDING) {
            subscribeToRecording();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribes on each start, replacing any earlier subscription; the last one is disposed in onDestroy.
        unsubscribe();
        subscribeIfRecording();
    }

    // cleanup methods

    private void unsubscribe() {
        // Disposing stops recorder-state updates; the field keeps the disposed object until the
        // next subscribe.
        if (subscription != null) subscription.dispose();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes the subscription so no state change reaches this fragment after it is
        // destroyed.
        unsubscribe();
    }

    /**
     * Takes the recorder's track in either mode; like showTrack, it draws only once both graphs
     * have loaded.
     */
    public void showRecordingTrack() {
        track = recorder.getCurrentTrack();
        renderGraphs();
    }

    /**
     * Before both graphs load, the track is only cached, and it is drawn by the render that
     * onLoaded triggers.
     */
    public void showTrack(CCTrack track){
        this.track = track;
        renderGraphs();
    }

    // called back by SSGraphView once a graph has loaded

    @Override
    public void onLoaded(SSGraphView graph) {

        // store values of which graphs are done loading
        if (graphsReady == true) return;

        // Graphs are matched by identity against the two fields; once both are ready, later
        // callbacks return early, so this path renders at most once per inflated view.
        if (graph == speedGraph) {
            speedReady = true;
        } else if (graph == altitudeGraph) {
            altitudeReady = true;
        }

        // run if all graphs have loaded
        if (speedReady == true && altitudeReady == true) {
            graphsReady = true;
            renderGraphs();
        }
    }

    /**
     * RECORDING reads the recorder's current track and listens for stops; HISTORY loads a stored
     * track by the track_id argument.
     */
    public enum ProfileMode {
        RECORDING,
        HISTORY
    }

    // dependency injection

    interface ProfileInjector {
        /**
         * Implemented by ProfileComponent, which fills syncManager, recorder and eventBus.
         */
        void inject(ProfileFragment fragment);
    }
}
