/*
 * Feeds the altimeter view from cached data and live listener events. init stores the context and
 * view and copies the last recording state, metrics bundle, location bundle and unit setting from
 * the data handler. resume registers both listeners and then replays those cached values to the
 * view, and pause unregisters them. Live metrics and unit events update the cache as well as the
 * view, so a later resume replays the newest values, while live altitude goes straight to the
 * view.
 */
package com.telrivik.skitracks.altimeter;

import android.content.Context;
import android.os.Bundle;

import com.telrivik.skitracks.AmbientModeListener;
import com.telrivik.skitracks.WearActivity;
import com.telrivik.skitracks.data.DataItemHandler;
import com.telrivik.skitracks.data.DataListener;
import com.telrivik.skitracks.data.MetricsBundle;

public class AltimeterPresenterImpl implements AltimeterPresenter {
    private static final String LOG_TAG = "AltimeterPresenterImpl";

    private WearActivity.RecordingState currentRecordingState;
    private MetricsBundle lastMetricsBundle;
    /**
     * Only read in resume, for the altitude string under the wear_altitude key; nothing in this
     * class replaces it after init.
     */
    private Bundle lastLocationBundle;
    private boolean lastUnitsMetric;

    private Context context;
    private AltimeterPresenter.View view;

    /**
     * Listeners
     */
    private DataListener dataListener = new DataListener() {
        @Override
        public void recordingStatusChanged(WearActivity.RecordingState recordingState, double altitude, double distance, double duration) {
            currentRecordingState = recordingState;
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
        public void locationChanged(String duration, String distance, String altitude) {
            // The altitude is not cached, so a resume shows the value from the bundle taken at
            // init rather than this one.
            view.updateCurrentAltitude(altitude);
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
    public void init(Context context, AltimeterPresenter.View mainView, DataItemHandler dataLoader) {
        this.context = context;
        this.view =  mainView;

        // A missing state becomes STOPPED, which also makes the view clear min and max when resume
        // replays it.
        currentRecordingState = dataLoader.getLastRetrievedRecordingState();
        if (currentRecordingState == null)
            currentRecordingState = WearActivity.RecordingState.STOPPED;

        lastMetricsBundle = dataLoader.getLastMetricsBundle();
        lastLocationBundle = dataLoader.getLastlocationBundle();
        lastUnitsMetric = dataLoader.getLastUnitsMetric();
    }


    @Override
    public void resume() {
        // Relies on init having run, since it supplies the context and view used here.
        dataListener.startListening(this.context);
        ambientModeListener.startListening(this.context);

        view.updateForState(currentRecordingState);
        view.updateMetrics(lastMetricsBundle);

        // Stays null when no location bundle was stored, and the view then shows a dash.
        String currentAltitude = null;

        if (lastLocationBundle != null)
            currentAltitude = lastLocationBundle.getString("wear_altitude");

        view.updateCurrentAltitude(currentAltitude);
        view.updateUnits(lastUnitsMetric);
    }

    @Override
    public void pause() {
        dataListener.stopListening(this.context);
        ambientModeListener.stopListening(this.context);
    }
}
