/*
 * Mirrors the phone's recording onto connected Android Wear watches by writing Data Layer items at
 * fixed paths: notification state and timing, metrics, location, units, the activity's lift flag
 * and the last finished ski run. The constructor connects a GoogleApiClient. Once it is connected,
 * a node query that finds any watch calls startCommunication, which subscribes to the recorder's
 * state, metrics and location streams, registers broadcast receivers and pushes a first snapshot.
 * Losing the last node, or disabling, undoes those registrations. Metrics and location writes go
 * out at most once per 3 seconds through main-looper Handlers, and metrics are held back while
 * speed is at or above 2.77778.
 */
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
import android.os.Looper;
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
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import timber.log.Timber;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class WearSync
        implements ExternalDevice, NodeApi.NodeListener {

    /**
     * Wearable client built in the constructor. sendNotification, sendUnits, sendLastRun and
     * sendActivityRequiresLift check isConnected themselves; sendMetrics and sendLocation leave
     * that check to the code that calls them directly.
     */
    private GoogleApiClient apiClient;
    /**
     * Source of the track locations that drive both the location item and the speed used to hold
     * back metrics.
     */
    private LocationSourceManager trackRepository;
    private RecordingController recorder;
    /**
     * Latest location velocity, set in subscribeDistance; updateMetrics compares it with 2.77778
     * to decide whether to hold a metrics write.
     */
    private double currentSpeed;

    /**
     * Does anything only while a watch is known to be connected. It registers all listeners and
     * then sends a snapshot: a notification unless recording is stopped, the unit flag, a forced
     * metrics write and the lift flag. A newly attached watch therefore has every item without
     * waiting for the next change.
     */
    private void startCommunication() {
        if (nodesConnected) {
            Timber.d("Beginning Wear Communication");
            registerListeners();
            // Reads the state subject's current value instead of waiting for an emission, so the
            // first notification matches whatever state the recorder is already in.
            RecordingState currentState = recorder.getStateSubject().getValue();
            if (currentState != RecordingState.STOPPED) {
                sendNotification(
                        currentState == RecordingState.RECORDING ? "Recording" : "Paused",
                        recorder.getCurrentTrack().getName(),
                        "/skitracksnotif",
                        1);
            }
            sendUnits();
            // refresh=true skips both the unchanged-values check and the speed hold, though the
            // 3-second throttle still applies.
            updateMetrics(true);
            sendActivityRequiresLift(recorder.getCurrentTrack().getActivity().isAlpine());
        }
    }

    /**
     * Deletes the items at these three paths so the watch no longer shows the stopped track's
     * values.
     */
    private void deleteDataItems() {
        // Each path is passed through PutDataMapRequest.create only to obtain its URI; nothing is
        // written here.
        Wearable.DataApi.deleteDataItems(apiClient, PutDataMapRequest.create("/lastrun").getUri());
        Wearable.DataApi.deleteDataItems(apiClient, PutDataMapRequest.create("/metrics").getUri());
        Wearable.DataApi.deleteDataItems(apiClient, PutDataMapRequest.create("/location").getUri());
    }

    /**
     * Last metrics values accepted by updateMetrics, already mapped for the activity type. All are
     * null until the first call, and metricsRunnable reads them when a delayed send fires.
     */
    private Float maxSpeed;
    private Float distance;
    private Float mainVertical;
    private Float topVertical;
    private Float bottomVertical;
    private Float avgSpeed;
    private Float minAltitude;
    private Float maxAltitude;

    /**
     * Turns the current track metrics into eight values and decides whether to write them now,
     * later or not at all. The checks run in this order: skip if nothing changed and no refresh or
     * held update is outstanding; store the new values; hold if moving fast; defer if within 3
     * seconds of the last write; otherwise write if the client is connected.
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

        // Alpine tracks report descent figures, with the loss as the main vertical and loss plus
        // gain in the bottom slot; other activities swap those two. Example: loss 800 and gain 50
        // give alpine main 800, top 50, bottom 850, and otherwise main 850, top 50, bottom 800.
        if (track.getActivity().isAlpine()) {
            newMaxSpeed = (float) met.getMaxDescentSpeed();
            newDistance = (float) met.getDistanceDescended();
            newMainVertical = (float) met.getVerticalLoss();
            newTopVertical = (float) met.getVerticalGain();
            newBottomVertical = (float) (met.getVerticalLoss() + met.getVerticalGain());
            newAvgSpeed = (float) met.getAverageDescentSpeed();
        } else {
            newMaxSpeed = (float) met.getMaxSpeed();
            newDistance = (float) met.getDistance();
            newMainVertical = (float) (met.getVerticalLoss() + met.getVerticalGain());
            newTopVertical = (float) met.getVerticalGain();
            newBottomVertical = (float) met.getVerticalLoss();
            newAvgSpeed = (float) met.getAverageSpeed();
        }

        // Altitudes are read the same way for every activity type.
        float newMinAltitude = (float) met.getMinAltitude();
        float newMaxAltitude = (float) met.getMaxAltitude();

        // Unboxing the Float fields is safe only after the maxSpeed null check, because all eight
        // fields are set together below. A null maxSpeed means nothing has been sent yet; a
        // refresh (new watch, units or activity changed) and a held update still go out.
        if (maxSpeed != null && !refresh && !pendingUpdate &&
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

        // Stored before the hold and throttle checks, so a held or delayed write sends these
        // newest values rather than older ones.
        maxSpeed = newMaxSpeed;
        distance = newDistance;
        mainVertical = newMainVertical;
        topVertical = newTopVertical;
        bottomVertical = newBottomVertical;
        avgSpeed = newAvgSpeed;
        minAltitude = newMinAltitude;
        maxAltitude = newMaxAltitude;

        // Example: with currentSpeed 3.0 and refresh false, the values are kept and pendingUpdate
        // is set. subscribeDistance calls again only once speed falls below 2.77778, and the
        // pendingUpdate flag lets that call pass the unchanged check even if the values match.
        if (currentSpeed >= 2.77778 && !refresh) {
            // Moving fast: hold the update until the speed drops
            pendingUpdate = true;
            return;
        }

        // Reaching this point means the stored values are about to be written or scheduled, so the
        // hold is cleared.
        pendingUpdate = false;

        // Send at most one metrics update every 3 seconds
        if (lastMetricsSent != null && new Duration(lastMetricsSent, DateTime.now()).getMillis() < 3000) {
            // Removing the queued runnable keeps at most one delayed write. Because the runnable
            // reads the fields when it runs, the newest stored values go out. Example: a last
            // write at 0 ms and a current time of 1200 ms give a delay of 1800 ms.
            if (metricsHandler != null) {
                metricsHandler.removeCallbacks(metricsRunnable);
            } else {
                // Main looper: metrics arrive on the recorder's io thread, which has no looper.
                metricsHandler = new Handler(Looper.getMainLooper());
            }
            // Waits only the time left until 3 seconds after the last send.
            metricsHandler.postDelayed(metricsRunnable, lastMetricsSent.plusSeconds(3).getMillis() - DateTime.now().getMillis());
            return;
        }

        if (apiClient.isConnected()) sendMetrics(newMaxSpeed, newDistance, newMainVertical, newAvgSpeed, newMinAltitude, newMaxAltitude, newTopVertical, newBottomVertical);

    }

    /**
     * Divides by 1000, and for imperial units also multiplies by 0.6213, then prints one decimal
     * below 1000 and none from 1000 up. Example: 1500 gives "1.5" metric and "0.9" imperial;
     * 2,500,000 gives "2500" metric.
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

    /**
     * Starts only on the first connected peer. Further peers arriving while already connected
     * change nothing, so this path does not register the listeners twice.
     */
    @Override
    public void onPeerConnected(Node node) {
        if (!nodesConnected) {
            Timber.i("Node connected. Start");
            nodesConnected = true;
            startCommunication();
        }
    }


    /**
     * Rather than assuming no watch remains, it asks for the current node list; checkNodes stops
     * communication only when that list is empty.
     */
    @Override
    public void onPeerDisconnected(Node node) {
        Timber.i("Node disconnected. Stop");
        checkNodes();
    }

    /**
     * When a ski run completes, it rebuilds the track's sections off the main thread and sends the
     * last finished run to the watch.
     */
    private class MetricsSectionListener
            extends SkiRunCompletedReceiver {

        @Override
        protected void onSkiRunCompleted() {

            // This runs on the computation scheduler because section building walks every location
            // of the track. The result is delivered on the main thread. The signal comes as a new
            // run begins, so the run sent is the last one before it; with none, the lookup throws
            // here and ends up in onError.
            Single.fromCallable(() -> {
                CCTrack track = recorder.getCurrentTrack();
                List<CCAnalysisSection> sections = SectionBuilder.buildSections(track, track.getTrackSegment().getSectionsLegacy(), track.getLocations(), track.getActivity());
                // Starts at the second-to-last section and walks back to the nearest run. Example:
                // types run, lift, run, lift start at index 2, a run, which is returned. Types
                // lift, run (size 2) start at index 0, a lift, then step to -1, and the lookup
                // throws.
                int last = sections.size() - 2;
                while (!sections.get(last).section.getType().isRun()) last--;
                return sections.get(last);

            }).subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<CCAnalysisSection>() {
                        @Override
                        public void onSubscribe(Disposable disposable) {
                        }

                        @Override
                        public void onSuccess(CCAnalysisSection ccAnalysisSection) {
                            Timber.d("Completed retrieving analysis section");
                            sendLastRun(ccAnalysisSection);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Failures, including the out-of-range lookup when no run exists, are
                            // only logged; nothing is sent.
                            Timber.e(e, (String) null);
                        }
                    });

        }
    }

    /**
     * Multiplies by 3.6 for metric units or by 2.2369 otherwise and prints one decimal. Example:
     * 10 gives "36.0" metric or "22.4" imperial.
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
     * Prints whole numbers; for imperial units it divides by 0.3048 first. Example: 100 gives
     * "100" metric and "328" imperial.
     */
    @SuppressLint("DefaultLocale")
    public String formatAltitude(float altitude) {
        if (AppPreferences.isMetricUnits())
            return String.format("%.0f", altitude);
        else
            return String.format("%.0f", altitude / 0.3048f);
    }

    /**
     * Latest formatted position from onLocation, kept so that a delayed locationRunnable sends the
     * newest fix rather than the one that scheduled it.
     */
    private String latitude;
    private String longitude;
    private String altitude;

    /**
     * Time of the last location write, also set by sendLastRun. Null means nothing has been
     * written yet, so the first location is never deferred.
     */
    private DateTime lastLocationSent;

    /**
     * Created on the main looper the first time a location write is deferred, then reused.
     */
    private Handler locationHandler;
    private Runnable locationRunnable = new Runnable() {
        @Override
        public void run() {
            sendLocation(latitude, longitude, altitude);
        }
    };

    /**
     * Same lazily created main-looper handler, used for deferred metrics writes.
     */
    private Handler metricsHandler;
    private Runnable metricsRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads the stored Float fields when it runs. They are non-null here because
            // updateMetrics sets all eight before it can schedule this runnable.
            sendMetrics(maxSpeed, distance, mainVertical, avgSpeed, minAltitude, maxAltitude, topVertical, bottomVertical);
        }
    };

    /**
     * Time of the last metrics write; null means none yet and disables the 3-second deferral.
     */
    private DateTime lastMetricsSent;

    /**
     * Starts false, so the constructor's setEnabled(true) always takes the change branch, persists
     * the preference and connects.
     */
    private boolean enabled;
    /**
     * True while at least one watch is believed connected; startCommunication does nothing while
     * it is false.
     */
    private boolean nodesConnected;
    /**
     * Set when a metrics change was held back for speed. It both limits subscribeDistance's calls
     * and forces the next updateMetrics past the unchanged check.
     */
    private boolean pendingUpdate;

    private BroadcastReceiver activityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing track_id reads as 0, and only broadcasts for the current track are acted
            // on.
            int trackId = intent.getIntExtra("track_id", 0);

            if (trackId == recorder.getCurrentTrack().getId()) {

                // A forced refresh, because the activity type decides which metric fills each
                // slot, so the mapped values can change even when the raw metrics do not.
                updateMetrics(true);
                sendActivityRequiresLift(((ActivityType) intent.getSerializableExtra("activity")).isAlpine());
            }
        }
    };

    /**
     * Holds the stream subscriptions made in registerListeners; unregisterListeners clears them.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Persists the flag with a synchronous commit and then connects or disconnects; passing the
     * current value does nothing. Disabling resets nodesConnected and unregisters listeners before
     * disconnecting, so a later enable goes through onConnected and checkNodes to start again.
     */
    public void setEnabled(boolean enabled) {
        if (enabled != this.enabled) {
            SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getAppContext());
            defaultPrefs.edit().putBoolean("wear_skitracks_enabled", enabled).commit();

            this.enabled = enabled;
            if (this.enabled) {
                apiClient.connect();
            } else {
                nodesConnected = false;
                stopCommunication();
                apiClient.disconnect();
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
        throw new UnsupportedOperationException("Not required as of V1.3.1");
    }

    /**
     * On a unit change it sends the new unit flag and forces a metrics write, because the metrics
     * strings are formatted in the chosen units.
     */
    private BroadcastReceiver unitReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            sendUnits();
            updateMetrics(true);
        }
    };

    /**
     * Asks for the connected nodes asynchronously. The callback starts communication when at least
     * one node is listed and stops it otherwise. It runs after connecting and after any peer
     * leaves.
     */
    private void checkNodes() {
        Wearable.NodeApi.getConnectedNodes(apiClient).setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
            @Override
            public void onResult(NodeApi.GetConnectedNodesResult result) {
                if (result.getNodes().size() > 0) {
                    Timber.d("Nodes connected. Start");
                    nodesConnected = true;
                    startCommunication();
                } else {
                    Timber.d("Nodes not connected. Stop");
                    nodesConnected = false;
                    stopCommunication();
                }
            }
        });
    }

    /**
     * Called from startCommunication; the ski-run listener and the broadcast receivers registered
     * here are removed again in unregisterListeners.
     */
    private void registerListeners() {

        subscribeRecordingState();
        subscribeDistance();
        subscribeLocation();

        analysisListener.register(CoreApplication.getAppContext());

        LocalBroadcastManager.getInstance(CoreApplication.getAppContext()).registerReceiver(unitReceiver, new IntentFilter("unit_preference_changed"));

        LocalBroadcastManager.getInstance(CoreApplication.getAppContext()).registerReceiver(activityReceiver, new IntentFilter("com.telrivik.skitracks.trackactivitychanged"));
    }

    private void subscribeLocation() {
        // distinctUntilChanged drops a location equal to the one just before it, so a repeated fix
        // is not reformatted or resent.
        disposables.add(trackRepository.getLocations()
                .distinctUntilChanged()
                .map(CCTrackLocation::toLocation)
                .subscribe((Consumer<Location>) this::onLocation));
    }

    private void subscribeDistance() {
        // combineLatest emits only after both streams have emitted once. After that it emits on
        // every new metrics value or location, paired with the latest value of the other stream.
        // The location side supplies the velocity stored in currentSpeed.
        disposables.add(Observable.combineLatest(
                        recorder.getMetricsObservable(),
                        trackRepository.getLocations(),
                        (BiFunction<CCTrackMetrics, CCTrackLocation, Pair>) Pair::new
                ).distinctUntilChanged()
                .subscribe((Consumer<Pair>) p -> {
                    currentSpeed = ((CCTrackLocation) p.second).getVelocity();
                    // While a write is held, a call is made only once speed falls below 2.77778;
                    // otherwise each emission lets updateMetrics decide whether anything changed.
                    if (pendingUpdate) {
                        if (currentSpeed < 2.77778) {
                            updateMetrics(false);
                        }
                    } else {
                        updateMetrics(false);
                    }
                }));
    }

    private void subscribeRecordingState() {
        // Maps each distinct recorder state to a notification whose state value is 1 for
        // recording, 2 for paused and 0 for stopped.
        disposables.add(recorder.getStateSubject()
                .distinctUntilChanged()
                .subscribe((Consumer<RecordingState>) state -> {
                    switch (state) {
                        case RECORDING:
                            sendNotification(
                                    CoreApplication.getAppContext().getString(R.string.state_recording),
                                    recorder.getCurrentTrack().getName(),
                                    "/skitracksnotif",
                                    1);
                            break;
                        case PAUSED:
                            // Forces a metrics write on pause, so the watch gets current figures
                            // even if a write was held back for speed.
                            updateMetrics(true);
                            sendNotification(
                                    CoreApplication.getAppContext().getString(R.string.state_paused),
                                    recorder.getCurrentTrack().getName(),
                                    "/skitracksnotif",
                                    2);
                            break;
                        case STOPPED:
                            // On stop it resends the lift flag, removes the last-run, metrics and
                            // location items, and replaces the notification with a stopped one
                            // carrying "No Track".
                            sendActivityRequiresLift(recorder.getCurrentTrack().getActivity().isAlpine());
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

    /**
     * Does not change nodesConnected; callers that need it cleared set it themselves.
     */
    private void stopCommunication() {
        Timber.d("Stopping Wear Communication");
        unregisterListeners();
    }

    private void unregisterListeners() {
        // clear() rather than dispose() disposes the current subscriptions but leaves the
        // composite usable, so a later registerListeners can add new ones.
        disposables.clear();

        analysisListener.unregister(CoreApplication.getAppContext());

        LocalBroadcastManager.getInstance(CoreApplication.getAppContext()).unregisterReceiver(unitReceiver);
        LocalBroadcastManager.getInstance(CoreApplication.getAppContext()).unregisterReceiver(activityReceiver);
    }


    /**
     * A single instance, so the same receiver object is registered and later unregistered.
     */
    private MetricsSectionListener analysisListener = new MetricsSectionListener();

    /**
     * Builds the Wearable client with callbacks that add the node listener and check nodes once
     * connected, and that stop communication if the connection is suspended. setEnabled(true)
     * already calls connect, because enabled starts false.
     */
    public WearSync(RecordingController recorder, LocationSourceManager trackRepository) {
        this.recorder = recorder;
        this.trackRepository = trackRepository;

        GoogleApiClient.Builder builder =
                new GoogleApiClient.Builder(CoreApplication.getAppContext());

        builder.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                Wearable.NodeApi.addListener(apiClient, WearSync.this);

                checkNodes();
            }

            @Override
            public void onConnectionSuspended(int cause) {
                Timber.d("onConnectionSuspended: %d", cause);
                stopCommunication();
            }
        });

        // Connection failures are only logged; communication is not started and no retry is made
        // here.
        builder.addOnConnectionFailedListener(result ->
                Timber.d("onConnectionFailed: %s", result));

        builder.addApi(Wearable.API);

        this.apiClient = builder.build();

        setEnabled(true);

        apiClient.connect();
    }

    /**
     * Formats each value in the current units and writes them as strings under /metrics, marked
     * urgent. Setting lastMetricsSent first gives the 3-second throttle in updateMetrics its
     * starting point.
     */
    private void sendMetrics(float newMaxSpeed, float newDistance, float newMainVertical, float newAvgSpeed, float newMinAltitude, float newMaxAltitude, float newTopVertical, float newBottomVertical) {
        lastMetricsSent = DateTime.now();
        Timber.d("Sending metrics update");
        PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/metrics");
        putDataMapReq.setUrgent();
        putDataMapReq.getDataMap().putString("wear_max_speed", formatSpeed(newMaxSpeed));
        putDataMapReq.getDataMap().putString("wear_distance", formatDistance(newDistance));
        putDataMapReq.getDataMap().putString("wear_main_vertical", formatAltitude(newMainVertical));
        putDataMapReq.getDataMap().putString("wear_top_vertical", formatAltitude(newTopVertical));
        putDataMapReq.getDataMap().putString("wear_bottom_vertical", formatAltitude(newBottomVertical));
        putDataMapReq.getDataMap().putString("wear_avg_speed", formatSpeed(newAvgSpeed));
        // Altitudes at or below -999 leave their keys out of the item.
        if (newMinAltitude > -999) {
            putDataMapReq.getDataMap().putString("wear_min_altitude", formatAltitude(newMinAltitude));
        }
        if (newMaxAltitude > -999) {
            putDataMapReq.getDataMap().putString("wear_max_altitude", formatAltitude(newMaxAltitude));
        }
        PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
        Wearable.DataApi.putDataItem(apiClient, putDataReq);
    }

    /**
     * Writes the run's max descent speed, distance descended, vertical loss and section name under
     * /lastrun. It also sets lastLocationSent, so a location arriving within 3 seconds is deferred
     * by onLocation's throttle.
     */
    private void sendLastRun(CCAnalysisSection ccAnalysisSection) {
        if (apiClient.isConnected()) {
            Timber.d("Sending ski run update");
            lastLocationSent = DateTime.now();
            PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/lastrun");
            putDataMapReq.setUrgent();
            putDataMapReq.getDataMap().putString("wear_last_run_speed", formatSpeed((float) ccAnalysisSection.metrics.getMaxDescentSpeed()));
            putDataMapReq.getDataMap().putString("wear_last_run_distance", formatDistance((float) ccAnalysisSection.metrics.getDistanceDescended()));
            putDataMapReq.getDataMap().putString("wear_last_run_vertical", formatAltitude((float) ccAnalysisSection.metrics.getVerticalLoss()));
            putDataMapReq.getDataMap().putString("wear_last_run_name", ccAnalysisSection.section.getName());
            PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
            Wearable.DataApi.putDataItem(apiClient, putDataReq);
        }
    }

    /**
     * Writes an isAlpine result as the lift flag. Callers pass it for the current track or, in
     * activityReceiver, for the activity type carried by the broadcast.
     */
    private void sendActivityRequiresLift(boolean requiresLift) {
        if (apiClient.isConnected()) {
            PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/activityrequireslift");
            putDataMapReq.setUrgent();
            putDataMapReq.getDataMap().putBoolean("wear_activity_requires_lift", requiresLift);
            PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
            Wearable.DataApi.putDataItem(apiClient, putDataReq);
        }
    }

    /**
     * Writes the title, message, timing and state under the given path, marked urgent, and logs
     * whether the write succeeded. Callers here pass notificationState 0, 1 or 2.
     */
    private void sendNotification(final String title, final String message, final String url,
                                  final int notificationState) {
        if (apiClient.isConnected()) {
            PutDataMapRequest putDataMapReq = PutDataMapRequest.create(url);
            putDataMapReq.setUrgent();

            putDataMapReq.getDataMap().putString("content", message);
            putDataMapReq.getDataMap().putString("title", title);
            // Times in UTC seconds: the watch shows duration + (now - resume), so resume is the
            // moment the duration was taken.
            Date now = Clock.Companion.getClock().getNow();
            // now is read once so that resume and duration refer to the same instant. Example: a
            // start time of 90,500 ms is sent as 90.5.
            putDataMapReq.getDataMap().putDouble("start", recorder.getCurrentTrack().getStartTime().getMillis() / 1000.0);
            putDataMapReq.getDataMap().putDouble("resume", now.getTime() / 1000.0);
            putDataMapReq.getDataMap().putDouble("duration", recorder.getElapsedSince(now));
            putDataMapReq.getDataMap().putInt("state", notificationState);

            Timber.d("Building wearable notification with path: %s", putDataMapReq.getUri().toString());

            PutDataRequest request = putDataMapReq.asPutDataRequest();
            Wearable.DataApi.putDataItem(apiClient, request)
                    .setResultCallback(dataItemResult -> {
                        if (!dataItemResult.getStatus().isSuccess()) {
                            Timber.w("buildWatchOnlyNotification(): Failed to set the data, "
                                    + "status: %d", dataItemResult.getStatus().getStatusCode());
                        } else {
                            Timber.d("Notificaiton result callback returned successfully: %s",
                                    dataItemResult.getDataItem().toString());
                        }
                    });

        } else {
            Timber.w("buildWearableOnlyNotification(): no Google API Client connection");
        }
    }

    /**
     * Sends the metric-units preference as a boolean, so the watch knows which units the formatted
     * strings use.
     */
    private void sendUnits() {
        if (apiClient.isConnected()) {
            Timber.d("Updating units");

            PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/units");
            putDataMapReq.setUrgent();

            putDataMapReq.getDataMap().putBoolean("unit_preference", AppPreferences.isMetricUnits());

            PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
            Wearable.DataApi.putDataItem(apiClient, putDataReq);
        }
    }

    /**
     * Called both directly from onLocation and from locationRunnable; it records the write time
     * before building the item.
     */
    private void sendLocation(String lat, String longi, String alt) {
        Timber.d("Sending location update");
        PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/location");
        lastLocationSent = DateTime.now();
        putDataMapReq.setUrgent();
        putDataMapReq.getDataMap().putString("wear_latitude", lat);
        putDataMapReq.getDataMap().putString("wear_longitude", longi);
        putDataMapReq.getDataMap().putString("wear_altitude", alt);
        PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
        Wearable.DataApi.putDataItem(apiClient, putDataReq);
    }

    /**
     * Formats the fix and stores it, then either writes it now or, within 3 seconds of the last
     * write, schedules locationRunnable for the remaining time. Nothing is stored or sent while
     * the client is disconnected.
     */
    private void onLocation(Location location) {
        if (apiClient.isConnected()) {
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
                    locationHandler = new Handler(Looper.getMainLooper());
                }
                // Like the metrics throttle, it waits only the time left until 3 seconds after
                // the last send.
                locationHandler.postDelayed(locationRunnable, lastLocationSent.plusSeconds(3).getMillis() - DateTime.now().getMillis());
                return;
            }

            if (apiClient.isConnected()) sendLocation(latitude, longitude, altitude);
        }
    }
}
