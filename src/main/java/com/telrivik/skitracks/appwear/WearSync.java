package com.telrivik.skitracks.appwear;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Pair;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telrivik.externaldevices.ExternalDevice;
import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.dataobjects.ActivityType;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.dataobjects.CCTrackLocation;
import com.telrivik.skitracks.dataobjects.CCTrackMetrics;
import com.telrivik.skitracks.recording.RecordingController;
import com.telrivik.skitracks.recording.RecordingState;
import com.telrivik.skitracks.recording.location.LocationSourceManager;
import com.telrivik.skitracks.recording.lifecycle.SkiRunCompletedReceiver;
import com.telrivik.skitracks.recording.Clock;
import com.telrivik.skitracks.ui.analysis.CCAnalysisSection;
import com.telrivik.skitracks.utils.AppPreferences;
import com.telrivik.skitracks.utils.GeoUtils;
import com.telrivik.skitracks.utils.SectionBuilder;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import timber.log.Timber;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Mirrors the phone's recording state, metrics, location and last run to connected Wear nodes as
 * data items. It sends only while at least one node is connected and the API client is connected.
 */
public class WearSync
        implements ExternalDevice, NodeApi.NodeListener {

    private GoogleApiClient apiClient;
    private LocationSourceManager trackRepository;
    private RecordingController recorder;
    private double currentSpeed;

    /**
     * Listeners are registered here and removed in stopCommunication. Since onPeerConnected and
     * checkNodes can both call this, repeated calls add the same subscriptions and receivers
     * again.
     */
    private void startCommunication() {
        if (nodesConnected) {
            Timber.a("Beginning Wear Communication");
            registerListeners();
            RecordingState currentState = recorder.getState().f();
            // A stopped recorder sends no notification here. The STOPPED branch of the state
            // subscription handles that case, and that subscription is registered just above.
            if (currentState != RecordingState.STOPPED) {
                sendNotification(
                        currentState == RecordingState.RECORDING ? "Recording" : "Paused",
                        recorder.getCurrentTrack().getName(),
                        "/skitracksnotif",
                        1);
            }
            sendUnits();
            // Passing true forces a send even at speed, so a newly connected watch gets current
            // values at once.
            updateMetrics(true);
            sendActivityRequiresLift(recorder.getCurrentTrack().getActivity().isAlpine());
        }
    }

    /**
     * Writes empty requests to these three paths so the watch no longer shows the stopped track's
     * values.
     */
    private void deleteDataItems() {
        Wearable.DataApi.a(apiClient, PutDataMapRequest.a("/lastrun").c());
        Wearable.DataApi.a(apiClient, PutDataMapRequest.a("/metrics").c());
        Wearable.DataApi.a(apiClient, PutDataMapRequest.a("/location").c());
    }

    private Float maxSpeed;
    private Float distance;
    private Float mainVertical;
    private Float topVertical;
    private Float bottomVertical;
    private Float avgSpeed;
    private Float minAltitude;
    private Float maxAltitude;

    /**
     * Pushes track metrics to the watch, skipping a send when nothing changed. While moving at 10
     * km/h or more without refresh, the update is deferred until speed drops. Sends are also
     * throttled to one every 3 seconds.
     */
    private void updateMetrics(boolean refresh) {
        CCTrack track = recorder.getCurrentTrack();
        CCTrackMetrics met = track.getTrackMetrics();

        float newMaxSpeed;
        float newDistance;
        float newMainVertical;
        float newTopVertical;
        float newBottomVertical;
        float newAvgSpeed;

        // Alpine activities report run-only figures, and vertical is shown as descent. For other
        // activities the main vertical is ascent plus descent.
        if (track.getActivity().isAlpine()) {
            newMaxSpeed = (float) met.getMaxRunSpeed();
            newDistance = (float) met.getRunDistance();
            newMainVertical = (float) met.getDescent();
            newTopVertical = (float) met.getAscent();
            newBottomVertical = (float) (met.getDescent() + met.getAscent());
            newAvgSpeed = (float) met.getAvgRunSpeed();
        } else {
            newMaxSpeed = (float) met.getMaxSpeed();
            newDistance = (float) met.getDistance();
            newMainVertical = (float) (met.getDescent() + met.getAscent());
            newTopVertical = (float) met.getAscent();
            newBottomVertical = (float) met.getDescent();
            newAvgSpeed = (float) met.getAvgSpeed();
        }

        float newMinAltitude = (float) met.getMinAltitude();
        float newMaxAltitude = (float) met.getMaxAltitude();

        // Unboxing the Float fields is safe only after the maxSpeed null check, because all eight
        // fields are set together below. A null maxSpeed means nothing has been sent yet.
        if (maxSpeed != null &&
                maxSpeed == newMaxSpeed &&
                        distance == newDistance &&
                        mainVertical == newMainVertical &&
                        topVertical == newTopVertical &&
                        bottomVertical == newBottomVertical &&
                        avgSpeed == newAvgSpeed &&
                        minAltitude == newMinAltitude &&
                        maxAltitude == newMaxAltitude) {

            // No changes in metrics. No need to send it again
            return;
        }

        // The cache is updated before the speed and throttle checks. A deferred or delayed send
        // therefore reads these fields rather than the locals.
        maxSpeed = newMaxSpeed;
        distance = newDistance;
        mainVertical = newMainVertical;
        topVertical = newTopVertical;
        bottomVertical = newBottomVertical;
        avgSpeed = newAvgSpeed;
        minAltitude = newMinAltitude;
        maxAltitude = newMaxAltitude;

        // 2.77778 m/s equals 10 km/h (10 / 3.6). subscribeDistance later calls back in with
        // refresh false once speed falls below this.
        if (currentSpeed >= 2.77778 && !refresh) {
            // Moving fast: hold the update until the speed drops
            pendingUpdate = true;
            return;
        }

        pendingUpdate = false;

        // Send at most one metrics update every 3 seconds
        if (lastMetricsSent != null && new Duration(lastMetricsSent, DateTime.now()).getMillis() < 3000) {
            if (metricsHandler != null) {
                metricsHandler.removeCallbacks(metricsRunnable);
            } else {
                metricsHandler = new Handler();
            }
            // The delay always comes to 3000 ms, measured from now rather than from the last send.
            // Each new call cancels and reposts it, so steady updates keep pushing the send back.
            metricsHandler.postDelayed(metricsRunnable, lastMetricsSent.plusSeconds(3).getMillis() - lastMetricsSent.getMillis());
            return;
        }

        if (apiClient.d()) sendMetrics(newMaxSpeed, newDistance, newMainVertical, newAvgSpeed, newMinAltitude, newMaxAltitude, newTopVertical, newBottomVertical);

    }

    /**
     * The input is divided by 1000 as if it were metres, giving km or miles (0.6213 mi per km).
     * For example, 12500 becomes 12.5, or 7.8 in imperial units. Values of 1000 or more are shown
     * without a decimal.
     */
    @SuppressLint("DefaultLocale")
    public String formatDistance(float d) {
        d = d / 1000;
        if (AppPreferences.isMetricUnits()) {
            if (d >= 1000) {
                return String.format("%.0f", d);
            } else {
                return String.format("%.1f", d);
            }
        } else {
            d = d * 0.6213f;
            if (d >= 1000) {
                return String.format("%.0f", d);
            } else {
                return String.format("%.1f", d);
            }
        }
    }

    @Override
    public void b(Node node) {
        if (!nodesConnected) {
            Timber.c("Node connected. Start");
            nodesConnected = true;
            startCommunication();
        }
    }


    @Override
    public void a(Node node) {
        Timber.c("Node disconnected. Stop");
        checkNodes();
    }

    /**
     * When a ski run completes, it rebuilds the track's sections off the main thread and sends the
     * last one to the watch.
     */
    private class MetricsSectionListener
            extends SkiRunCompletedReceiver {

        @Override
        protected void onSkiRunCompleted() {

            // This runs on the computation scheduler because section building walks every location
            // of the track. The result is delivered on the main thread. An empty section list
            // throws here and ends up in onError.
            Single.b(() -> {
                CCTrack track = recorder.getCurrentTrack();
                List<CCAnalysisSection> sections = SectionBuilder.buildSections(track, track.getTrackSegment().f(), track.getLocations(), track.getActivity());
                return sections.get(sections.size() - 1);

            }).b(Schedulers.c())
                    .a(AndroidSchedulers.mainThread())
                    .a(new SingleObserver<CCAnalysisSection>() {
                        @Override
                        public void onSubscribe(Disposable disposable) {
                        }

                        @Override
                        public void onSuccess(CCAnalysisSection ccAnalysisSection) {
                            Timber.a("Completed retrieving analysis section");
                            sendLastRun(ccAnalysisSection);
                        }

                        @Override
                        public void onError(Throwable e) {
                            Timber.a(e, (String) null);
                        }
                    });

        }
    }

    /**
     * Despite the parameter name, the input is treated as m/s. For example, 10 becomes 36.0 km/h
     * (×3.6) or 22.4 mph (×2.2369).
     */
    @SuppressLint("DefaultLocale")
    public String formatSpeed(float kph) {
        if (AppPreferences.isMetricUnits()) {
            return String.format("%.1f", kph * 3.6f);
        } else {
            return String.format("%.1f", kph * 2.2369f);
        }
    }


    /**
     * The input is in metres. Imperial output divides by 0.3048 to give feet, so 1000 m is shown
     * as 3281.
     */
    @SuppressLint("DefaultLocale")
    public String formatAltitude(float altitude) {
        if (AppPreferences.isMetricUnits())
            return String.format("%.0f", altitude);
        else
            return String.format("%.0f", altitude / 0.3048f);
    }

    /**
     * These hold the latest formatted location so the delayed locationRunnable sends the newest
     * fix, not the one that scheduled it.
     */
    private String latitude;
    private String longitude;
    private String altitude;

    private DateTime lastLocationSent;

    private Handler locationHandler;
    private Runnable locationRunnable = new Runnable() {
        @Override
        public void run() {
            sendLocation(latitude, longitude, altitude);
        }
    };

    private Handler metricsHandler;
    /**
     * Reads the cached fields so that a delayed send uses the values from the most recent
     * updateMetrics call.
     */
    private Runnable metricsRunnable = new Runnable() {
        @Override
        public void run() {
            sendMetrics(maxSpeed, distance, mainVertical, avgSpeed, minAltitude, maxAltitude, topVertical, bottomVertical);
        }
    };

    private DateTime lastMetricsSent;

    private boolean enabled;
    private boolean nodesConnected;
    private boolean pendingUpdate;

    private BroadcastReceiver activityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a change to the track being recorded matters. A missing extra defaults to 0.
            int trackId = intent.getIntExtra("track_id", 0);

            if (trackId == recorder.getCurrentTrack().getId()) {

                updateMetrics(true);
                sendActivityRequiresLift(((ActivityType) intent.getSerializableExtra("activity")).isAlpine());
            }
        }
    };

    private CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Persists the choice and connects or disconnects the API client only when the value actually
     * changes.
     */
    public void setEnabled(boolean enabled) {
        if (enabled != this.enabled) {
            SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getAppContext());
            defaultPrefs.edit().putBoolean("wear_skitracks_enabled", enabled).commit();

            this.enabled = enabled;
            if (this.enabled) {
                apiClient.a();
            } else {
                apiClient.b();
            }
        }
    }

    @Override
    public int getId() {
        return 18;
    }

    @Override
    public String name() {
        return "Android Wear";
    }

    @Override
    public String getDescription() {
        return "Communicate with Ski Tracks on an Android Wear device";
    }

    @Override
    public int getIconResId() {
        return R.drawable.wear_device_robot;
    }

    @Override
    public Fragment createSettingsFragment(FragmentManager fragmentManager) {
        // No settings screen is offered, so callers must not request one.
        throw new UnsupportedOperationException("Not required as of V1.3.1");
    }

    private BroadcastReceiver unitReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            sendUnits();
            updateMetrics(true);
        }
    };

    private void checkNodes() {
        // Any connected node starts communication. An empty list stops it.
        Wearable.NodeApi.a(apiClient).a(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
            @Override
            public void onResult(NodeApi.GetConnectedNodesResult result) {
                if (result.l().size() > 0) {
                    Timber.a("Nodes connected. Start");
                    nodesConnected = true;
                    startCommunication();
                } else {
                    Timber.a("Nodes not connected. Stop");
                    nodesConnected = false;
                    stopCommunication();
                }
            }
        });
    }

    private void registerListeners() {

        subscribeRecordingState();
        subscribeDistance();
        subscribeLocation();

        analysisListener.register(CoreApplication.getAppContext());

        LocalBroadcastManager.getInstance(CoreApplication.getAppContext()).registerReceiver(unitReceiver, new IntentFilter("unit_preference_changed"));

        LocalBroadcastManager.getInstance(CoreApplication.getAppContext()).registerReceiver(activityReceiver, new IntentFilter("com.telrivik.skitracks.trackactivitychanged"));
    }

    private void subscribeLocation() {
        // Only the location of each track point is forwarded, and it passes through onLocation's
        // throttling.
        disposables.c(trackRepository.getLocations()
                .a()
                .e(CCTrackLocation::getLocation)
                .a((Consumer<Location>) this::onLocation));
    }

    private void subscribeDistance() {
        // Pairs the latest metrics with the latest location so that every change re-evaluates
        // speed against the 10 km/h threshold.
        disposables.c(Observable.a(
                        recorder.getMetricsObservable(),
                        trackRepository.getLocations(),
                        Pair::new
                ).a()
                .a((Consumer<Pair>) p -> {
                    currentSpeed = ((CCTrackLocation) p.second).getSpeed();
                    if (pendingUpdate) {
                        // While an update is deferred, it is retried only once speed drops below
                        // 10 km/h (2.77778 m/s). Otherwise it keeps waiting.
                        if (currentSpeed < 2.77778) {
                            updateMetrics(false);
                        }
                    } else {
                        updateMetrics(false);
                    }
                }));
    }

    private void subscribeRecordingState() {
        disposables.c(recorder.getState()
                .a()
                .a((Consumer<RecordingState>) state -> {
                    switch (state) {
                        case RECORDING:
                            sendNotification(
                                    CoreApplication.getAppContext().getString(R.string.state_recording),
                                    recorder.getCurrentTrack().getName(),
                                    "/skitracksnotif",
                                    1);
                            break;
                        case PAUSED:
                            // Pausing flushes any deferred metrics before the paused notification
                            // goes out.
                            updateMetrics(true);
                            sendNotification(
                                    CoreApplication.getAppContext().getString(R.string.state_paused),
                                    recorder.getCurrentTrack().getName(),
                                    "/skitracksnotif",
                                    2);
                            break;
                        case STOPPED:
                            sendActivityRequiresLift(recorder.getCurrentTrack().getActivity().isAlpine());
                            // On stop, the run, metrics and location items are cleared, and the
                            // notification is sent with state 0. Recording uses 1 and paused uses
                            // 2.
                            deleteDataItems();
                            sendNotification(
                                    CoreApplication.getAppContext().getString(R.string.state_stopped),
                                    "No Track",
                                    "/skitracksnotif",
                                    0);
                            break;
                    }
                }));
    }

    private void stopCommunication() {
        Timber.a("Stopping Wear Communication");
        unregisterListeners();
    }

    private void unregisterListeners() {
        // Clearing the container disposes all subscriptions, but the container stays usable so
        // registerListeners can add them again.
        disposables.c();

        analysisListener.unregister(CoreApplication.getAppContext());

        LocalBroadcastManager.getInstance(CoreApplication.getAppContext()).unregisterReceiver(unitReceiver);
        LocalBroadcastManager.getInstance(CoreApplication.getAppContext()).unregisterReceiver(activityReceiver);
    }


    private MetricsSectionListener analysisListener = new MetricsSectionListener();

    public WearSync(RecordingController recorder, LocationSourceManager trackRepository) {
        this.recorder = recorder;
        this.trackRepository = trackRepository;

        GoogleApiClient.Builder builder =
                new GoogleApiClient.Builder(CoreApplication.getAppContext());

        // After connecting, the node listener is registered before checkNodes, so a peer change
        // between the two is not missed.
        builder.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                Wearable.NodeApi.a(apiClient, WearSync.this);

                checkNodes();
            }

            @Override
            public void onConnectionSuspended(int cause) {
                Timber.a("onConnectionSuspended: %d", cause);
                stopCommunication();
            }
        });

        builder.addOnConnectionFailedListener(result ->
                Timber.d("onConnectionFailed: %s", result));

        builder.addApi(Wearable.API);

        this.apiClient = builder.a();

        // This enables the feature, and connects the client if the feature was previously
        // disabled. The connect call below then covers the case where it was already enabled.
        setEnabled(true);

        apiClient.a();
    }

    private void sendMetrics(float newMaxSpeed, float newDistance, float newMainVertical, float newAvgSpeed, float newMinAltitude, float newMaxAltitude, float newTopVertical, float newBottomVertical) {
        // The timestamp is set before sending, so the next updateMetrics throttles against this
        // send.
        lastMetricsSent = DateTime.now();
        Timber.a("Sending metrics update");
        PutDataMapRequest putDataMapReq = PutDataMapRequest.a("/metrics");
        putDataMapReq.d();
        putDataMapReq.b().a("wear_max_speed", formatSpeed(newMaxSpeed));
        putDataMapReq.b().a("wear_distance", formatDistance(newDistance));
        putDataMapReq.b().a("wear_main_vertical", formatAltitude(newMainVertical));
        putDataMapReq.b().a("wear_top_vertical", formatAltitude(newTopVertical));
        putDataMapReq.b().a("wear_bottom_vertical", formatAltitude(newBottomVertical));
        putDataMapReq.b().a("wear_avg_speed", formatSpeed(newAvgSpeed));
        // Altitudes of -999 or below are left out of the data map.
        if (newMinAltitude > -999) {
            putDataMapReq.b().a("wear_min_altitude", formatAltitude(newMinAltitude));
        }
        if (newMaxAltitude > -999) {
            putDataMapReq.b().a("wear_max_altitude", formatAltitude(newMaxAltitude));
        }
        PutDataRequest putDataReq = putDataMapReq.a();
        Wearable.DataApi.a(apiClient, putDataReq);
    }

    private void sendLastRun(CCAnalysisSection ccAnalysisSection) {
        if (apiClient.d()) {
            Timber.a("Sending ski run update");
            // This sets the location timestamp, not a run timestamp, so it also delays the next
            // location send by up to 3 seconds.
            lastLocationSent = DateTime.now();
            PutDataMapRequest putDataMapReq = PutDataMapRequest.a("/lastrun");
            putDataMapReq.d();
            putDataMapReq.b().a("wear_last_run_speed", formatSpeed((float) ccAnalysisSection.metrics.getMaxRunSpeed()));
            putDataMapReq.b().a("wear_last_run_distance", formatDistance((float) ccAnalysisSection.metrics.getRunDistance()));
            putDataMapReq.b().a("wear_last_run_vertical", formatAltitude((float) ccAnalysisSection.metrics.getDescent()));
            putDataMapReq.b().a("wear_last_run_name", ccAnalysisSection.section.getName());
            PutDataRequest putDataReq = putDataMapReq.a();
            Wearable.DataApi.a(apiClient, putDataReq);
        }
    }

    private void sendActivityRequiresLift(boolean requiresLift) {
        if (apiClient.d()) {
            PutDataMapRequest putDataMapReq = PutDataMapRequest.a("/activityrequireslift");
            putDataMapReq.d();
            putDataMapReq.b().a("wear_activity_requires_lift", requiresLift);
            PutDataRequest putDataReq = putDataMapReq.a();
            Wearable.DataApi.a(apiClient, putDataReq);
        }
    }

    private void sendNotification(final String title, final String message, final String url,
                                  final int notificationState) {
        if (apiClient.d()) {
            PutDataMapRequest putDataMapReq = PutDataMapRequest.a(url);
            putDataMapReq.d();

            putDataMapReq.b().a("content", message);
            putDataMapReq.b().a("title", title);
            // Both start and resume carry the track start time.
            putDataMapReq.b().a("start", recorder.getCurrentTrack().getStartTime());
            putDataMapReq.b().a("resume", recorder.getCurrentTrack().getStartTime());
            putDataMapReq.b().a("duration", recorder.getElapsedSince(Clock.getInstance().now()));
            putDataMapReq.b().a("state", notificationState);

            Timber.a("Building wearable notification with path: %s", putDataMapReq.c().toString());

            PutDataRequest request = putDataMapReq.a();
            Wearable.DataApi.a(apiClient, request)
                    .a(dataItemResult -> {
                        if (!dataItemResult.j().p()) {
                            Timber.b("buildWatchOnlyNotification(): Failed to set the data, "
                                    + "status: %d", dataItemResult.j().n());
                        } else {
                            Timber.a("Notificaiton result callback returned successfully: %s",
                                    dataItemResult.k().toString());
                        }
                    });

        } else {
            Timber.b("buildWearableOnlyNotification(): no Google API Client connection");
        }
    }

    private void sendUnits() {
        if (apiClient.d()) {
            Timber.a("Updating units");

            PutDataMapRequest putDataMapReq = PutDataMapRequest.a("/units");
            putDataMapReq.d();

            putDataMapReq.b().a("unit_preference", AppPreferences.isMetricUnits());

            PutDataRequest putDataReq = putDataMapReq.a();
            Wearable.DataApi.a(apiClient, putDataReq);
        }
    }

    private void sendLocation(String lat, String longi, String alt) {
        Timber.a("Sending location update");
        PutDataMapRequest putDataMapReq = PutDataMapRequest.a("/location");
        lastLocationSent = DateTime.now();
        putDataMapReq.d();
        putDataMapReq.b().a("wear_latitude", lat);
        putDataMapReq.b().a("wear_longitude", longi);
        putDataMapReq.b().a("wear_altitude", alt);
        PutDataRequest putDataReq = putDataMapReq.a();
        Wearable.DataApi.a(apiClient, putDataReq);
    }

    /**
     * Formats the fix and sends it at most once every 3 seconds. Fixes arriving inside that window
     * replace the pending delayed send.
     */
    private void onLocation(Location location) {
        if (apiClient.d()) {
            String latitude = GeoUtils.formatLatitude(CoreApplication.getAppContext().getResources(), location.getLatitude());
            String longitude = GeoUtils.formatLongitude(CoreApplication.getAppContext().getResources(), location.getLongitude());
            String altitude = formatAltitude((float) location.getAltitude());
            this.latitude = latitude;
            this.longitude = longitude;
            this.altitude = altitude;
            // Send at most one location update every 3 seconds
            if (lastLocationSent != null && new Duration(lastLocationSent, DateTime.now()).getMillis() < 3000) {
                if (locationHandler != null) {
                    locationHandler.removeCallbacks(locationRunnable);
                } else {
                    locationHandler = new Handler();
                }
                // Like the metrics throttle, the delay is a fixed 3000 ms from now, and it
                // restarts with each new fix.
                locationHandler.postDelayed(locationRunnable, lastLocationSent.plusSeconds(3).getMillis() - lastLocationSent.getMillis());
                return;
            }

            if (apiClient.d()) sendLocation(latitude, longitude, altitude);
        }
    }
}
