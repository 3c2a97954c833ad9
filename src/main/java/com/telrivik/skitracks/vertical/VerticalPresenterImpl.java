/*
 * Caches the latest recording state, metrics, lift flag and units choice, and forwards each to its
 * view. init seeds the cache from the DataItemHandler, defaulting the recording state to STOPPED
 * when none was retrieved. resume starts the data and ambient listeners and replays the cache to
 * the view, and pause stops both listeners. Each data callback stores its value before forwarding
 * it, so the next resume replays the newest values. init must run before resume, because resume
 * uses the context and view that init sets.
 */
package com.telrivik.skitracks.vertical;

import android.content.Context;

import com.telrivik.skitracks.AmbientModeListener;
import com.telrivik.skitracks.WearActivity;
import com.telrivik.skitracks.data.DataItemHandler;
import com.telrivik.skitracks.data.DataListener;
import com.telrivik.skitracks.data.MetricsBundle;

public class VerticalPresenterImpl implements VerticalPresenter {

    private static final String LOG_TAG = "VerticalPresenterImpl";

    private Context context;
    private View view;

    /**
     * Cached copies replayed on every resume; the data callbacks keep them current.
     */
    private MetricsBundle lastMetricsBundle;
    private boolean lastUnitsMetric;
    private WearActivity.RecordingState currentRecordingState;
    private boolean lastRequiresLift;

    public VerticalPresenterImpl() { }

    @Override
    public void init(Context context, View view, DataItemHandler dataItemHandler) {
        this.context = context;
        this.view = view;
        // A null state from the handler becomes STOPPED, so the view is never handed a null state.
        this.currentRecordingState = dataItemHandler.getLastRetrievedRecordingState();
        if (currentRecordingState == null) {
            currentRecordingState = WearActivity.RecordingState.STOPPED;
        }
        this.lastMetricsBundle = dataItemHandler.getLastMetricsBundle();
        this.lastRequiresLift = dataItemHandler.getLastRequiresLift();
        this.lastUnitsMetric = dataItemHandler.getLastUnitsMetric();
    }

    @Override
    public void resume() {
        dataListener.startListening(context);
        ambientModeListener.startListening(context);
        // Order matters with a STOPPED state: the fragment's updateForState posts a cleared
        // metrics update first, and the cached bundle posted on the next line then replaces it.
        view.updateForState(currentRecordingState);
        view.updateMetrics(lastMetricsBundle);
        view.updateUIForRequiresLift(lastRequiresLift);
        view.updateUnits(lastUnitsMetric);
    }

    @Override
    public void pause() {
        dataListener.stopListening(context);
        ambientModeListener.stopListening(context);
    }

    private DataListener dataListener = new DataListener() {

        // Only the new status is used; the coordinate arguments are ignored.
        @Override
        public void recordingStatusChanged(WearActivity.RecordingState status, double beginRecordingLat, double beginRecordingLon, double newLat) {
            currentRecordingState = status;
            view.updateForState(currentRecordingState);
        }

        @Override
        public void metricsChanged(MetricsBundle metricsBundle) {
            lastMetricsBundle = metricsBundle;
            view.updateMetrics(metricsBundle);
        }

        @Override
        public void unitsChanged(boolean isMetric) {
            lastUnitsMetric = isMetric;
            view.updateUnits(isMetric);
        }

        @Override
        public void requiresLift(boolean requiresLift) {
            lastRequiresLift = requiresLift;
            view.updateUIForRequiresLift(requiresLift);
        }

        @Override
        public void locationChanged(String deviceType, String provider, String mac) {

        }
    };

    /**
     * Forwards ambient entry and exit to the view as updateUIForAmbient(true) or (false).
     */
    private AmbientModeListener ambientModeListener = new AmbientModeListener() {

        @Override
        public void enterAmbientMode() {
            view.updateUIForAmbient(true);
        }

        @Override
        public void exitAmbientMode() {
            view.updateUIForAmbient(false);
        }

        @Override
        public void updateAmbientMode() {

        }
    };
}
