/*
 * Turns taps on the action screen into start, pause or stop calls on the activity's Listener and
 * keeps the action view in step with the recording state. init must run first: it stores the
 * context, listener and view and seeds the state from the data handler. resume and pause then
 * register and unregister the two listeners with that context. Incoming state changes overwrite
 * the cached state, which statePressed later uses to choose its call.
 */
package com.telrivik.skitracks.action;

import android.content.Context;

import com.telrivik.skitracks.AmbientModeListener;
import com.telrivik.skitracks.WearActivity;
import com.telrivik.skitracks.data.DataItemHandler;
import com.telrivik.skitracks.data.DataListener;
import com.telrivik.skitracks.data.MetricsBundle;

public class ActionPresenterImpl implements ActionPresenter {

    private ActionPresenter.View view;
    private ActionPresenter.Listener listener;
    private Context context;

    /**
     * init sets this to a non-null value, falling back to STOPPED when the data handler has none.
     */
    private WearActivity.RecordingState currentRecordingState;

    /**
     * Listeners
     */
    private DataListener dataListener = new DataListener() {
        @Override
        public void recordingStatusChanged(WearActivity.RecordingState recordingState, double altitude, double distance, double duration) {
            currentRecordingState = recordingState;
            // Replaces the cached state so the next tap on the action button acts on the newest
            // state.
            view.updateForState(currentRecordingState);
        }

        @Override
        public void metricsChanged(MetricsBundle metricsBundle) {

        }

        @Override
        public void unitsChanged(boolean isMetric) {

        }

        @Override
        public void locationChanged(String duration, String distance, String altitude) {

        }

        @Override
        public void requiresLift(boolean liftRequired) {

        }
    };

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

    @Override
    public void statePressed() {
        // Any state other than RECORDING counts as not recording. A tap while PAUSED or STOPPED
        // calls startPressed, and a tap while RECORDING calls pausePressed.
        if (currentRecordingState != WearActivity.RecordingState.RECORDING)
            listener.startPressed();
        else
            listener.pausePressed();
    }

    @Override
    public void stopPressed() {
        listener.stopPressed();
    }

    @Override
    public void init(Context context, ActionPresenter.Listener listener, DataItemHandler dataLoader, ActionPresenter.View view) {
        this.context = context;
        this.listener = listener;
        this.view = view;

        currentRecordingState = dataLoader.getLastRetrievedRecordingState();

        if (currentRecordingState == null)
            currentRecordingState = WearActivity.RecordingState.STOPPED;

        // Pushes the seeded state to the view right away, so the buttons match it before any
        // listener is registered.
        view.updateForState(currentRecordingState);
    }

    @Override
    public void resume() {
        dataListener.startListening(this.context);
        ambientModeListener.startListening(this.context);
    }

    @Override
    public void pause() {
        dataListener.stopListening(this.context);
        ambientModeListener.stopListening(this.context);
    }
}
