/*
 * Feeds the last-run screen from cached values and from live listeners. init copies the recording
 * state, lift flag, last run and unit setting from the data item handler. resume registers three
 * listeners and replays those cached values to the view, and pause unregisters them. The listener
 * callbacks for state, units, lift and last run store each new value in the matching field as they
 * push it to the view, so a later resume shows the latest value seen.
 */
package com.telrivik.skitracks.lastrun;

import android.content.Context;

import com.telrivik.skitracks.AmbientModeListener;
import com.telrivik.skitracks.WearActivity;
import com.telrivik.skitracks.data.DataItemHandler;
import com.telrivik.skitracks.data.DataListener;
import com.telrivik.skitracks.data.LastRunBundle;
import com.telrivik.skitracks.data.LastRunChangedListener;
import com.telrivik.skitracks.data.MetricsBundle;

public class LastRunPresenterImpl implements LastRunPresenter {

    private static final String LOG_TAG = "VerticalPresenterImpl";

    private View view;
    private Context context;

    private LastRunBundle lastRunBundle;
    private WearActivity.RecordingState currentRecordingState;
    private boolean lastRequiresLift;
    private boolean lastUnitsMetric;

    @Override
    public void init(Context context, View view, DataItemHandler dataItemHandler) {
        this.context = context;
        this.view = view;

        currentRecordingState = dataItemHandler.getLastRetrievedRecordingState();
        if (currentRecordingState == null) {
            // A missing recording state falls back to STOPPED, so resume has a state to pass even
            // when none has been retrieved yet.
            currentRecordingState = WearActivity.RecordingState.STOPPED;
        }
        lastRequiresLift = dataItemHandler.getLastRequiresLift();
        lastRunBundle = dataItemHandler.getLastRunBundle();
        lastUnitsMetric = dataItemHandler.getLastUnitsMetric();
    }

    @Override
    public void resume() {
        // init must have run first, because context and view are set only there.
        dataListener.startListening(context);
        ambientModeListener.startListening(context);
        lastRunChangedListener.startListening(context);

        view.updateForState(currentRecordingState);
        view.updateUIForRequiresLift(lastRequiresLift);
        view.updateWithLastRun(lastRunBundle);
        view.updateUnits(lastUnitsMetric);
    }

    @Override
    public void pause() {
        dataListener.stopListening(context);
        ambientModeListener.stopListening(context);
        lastRunChangedListener.stopListening(context);
    }

    /**
     * recordingStatusChanged keeps only the state and ignores the speed, distance and vertical
     * values it receives.
     */
    private DataListener dataListener = new DataListener() {

        @Override
        public void recordingStatusChanged(WearActivity.RecordingState recordingState, double maxSpeed, double distance, double vertical) {
            currentRecordingState = recordingState;
            view.updateForState(currentRecordingState);
        }

        @Override
        public void locationChanged(String latitude, String longitude, String altitude) {
            // Unused here
        }

        @Override
        public void metricsChanged(MetricsBundle metricsBundle) {
            // Unused here
        }

        @Override
        public void unitsChanged(boolean isMetric) {
            // The view is updated before the field is stored. Both happen in the same callback, so
            // the next resume replays this value.
            view.updateUnits(isMetric);
            lastUnitsMetric = isMetric;
        }

        @Override
        public void requiresLift(boolean requiresLift) {
            lastRequiresLift = requiresLift;
            view.updateUIForRequiresLift(lastRequiresLift);
        }
    };

    private LastRunChangedListener lastRunChangedListener = new LastRunChangedListener() {
        @Override
        protected void lastRunChanged(LastRunBundle lastRunBundle) {
            // Qualified with the outer class because the parameter shadows the field.
            LastRunPresenterImpl.this.lastRunBundle = lastRunBundle;
            view.updateWithLastRun(lastRunBundle);
        }
    };


    private AmbientModeListener ambientModeListener = new AmbientModeListener() {

        @Override
        public void enterAmbientMode() {
            // Ambient changes are forwarded but not cached, so resume does not replay them.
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
