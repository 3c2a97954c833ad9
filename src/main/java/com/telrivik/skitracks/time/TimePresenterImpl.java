/*
 * Feeds a time screen its start time and a live elapsed duration. init copies the last state,
 * resume time, duration and start time from a DataItemHandler and creates the Handler. resume
 * registers the data and ambient listeners, posts a first tick and pushes the cached start time
 * and state; pause unregisters them and cancels the tick. While recording, the tick reposts itself
 * every second, or every ten seconds when the view reports ambient mode. In any other state it
 * shows the stored duration once and stops.
 */
package com.telrivik.skitracks.time;

import android.content.Context;
import android.os.Handler;

import com.telrivik.skitracks.AmbientModeListener;
import com.telrivik.skitracks.WearActivity.RecordingState;
import com.telrivik.skitracks.data.DataItemHandler;
import com.telrivik.skitracks.data.DataListener;
import com.telrivik.skitracks.data.MetricsBundle;

public class TimePresenterImpl implements TimePresenter {

    private static final String LOG_TAG = "VerticalPresenterImpl";

    private static final long NORMAL_DURATION_INTERVAL = 1000;
    private static final long AMBIENT_DURATION_INTERVAL = 10000;

    private Context                 context;
    private TimePresenter.View      view;
    private Handler                 durationHandler;

    private RecordingState currentRecordingState;
    private double durationAtStartSeconds;
    /**
     * Seconds since the epoch, taken from the last non-stopped status, so the start time stays
     * visible after recording stops.
     */
    private double startUTC;
    private double resumeUTC;

    private DataListener dataListener = new DataListener() {
        @Override
        public void locationChanged(String location, String error, String accuracy) { }

        @Override
        public void metricsChanged(MetricsBundle metricsBundle) { }

        @Override
        public void unitsChanged(boolean units) { }

        @Override
        public void recordingStatusChanged(RecordingState recordingState, double startLocalTimeUTC, double resumeLocalTimeUTC, double duration) {
            currentRecordingState = recordingState;
            resumeUTC = resumeLocalTimeUTC;
            durationAtStartSeconds = duration;
            // A STOPPED update leaves startUTC and the start label unchanged.
            if (recordingState != RecordingState.STOPPED) {
                startUTC = startLocalTimeUTC;
                view.updateStartTime(startUTC);
            }

            view.updateForState(currentRecordingState);

            // Removing the queued tick first keeps a single loop, and the fresh post at once
            // recomputes the duration from the new resume point.
            durationHandler.removeCallbacks(durationRunnable);
            durationHandler.post(durationRunnable);
        }

        @Override
        public void requiresLift(boolean requiresLift) { }
    };

    private Runnable durationRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentRecordingState == RecordingState.RECORDING) {
                // With durationAtStartSeconds 60, resumeUTC 5000 and a clock of 5012.5 s, this
                // shows 72.5 s, which TimeFragment formats as 00:01:12.
                view.updateDuration(durationAtStartSeconds + (System.currentTimeMillis() / 1000.0 - resumeUTC));
                durationHandler.postDelayed(durationRunnable, view.isAmbient() ? AMBIENT_DURATION_INTERVAL : NORMAL_DURATION_INTERVAL);
            } else {
                view.updateDuration(durationAtStartSeconds);
            }
        }
    };

    private AmbientModeListener ambientModeListener = new AmbientModeListener() {
        @Override
        public void updateAmbientMode() { }

        @Override
        public void enterAmbientMode() {
            view.updateUIForAmbient(true);
            // Re-posting runs a tick now, and that tick picks its next delay from view.isAmbient()
            // at that moment.
            durationHandler.removeCallbacks(durationRunnable);
            durationHandler.post(durationRunnable);
        }

        @Override
        public void exitAmbientMode() {
            view.updateUIForAmbient(false);
            durationHandler.removeCallbacks(durationRunnable);
            durationHandler.post(durationRunnable);
        }
    };

    @Override
    public void init(Context context, View view, DataItemHandler dataItemHandler) {
        this.context = context;
        this.view = view;

        currentRecordingState = dataItemHandler.getLastRetrievedRecordingState();
        if (currentRecordingState == null) {
            currentRecordingState = RecordingState.STOPPED;
        }

        resumeUTC = dataItemHandler.getLastResumeUTC();
        durationAtStartSeconds = dataItemHandler.getLastDuration();
        startUTC = dataItemHandler.getLastStartUTC();

        // Created here, so resume, pause and every callback need init to have run first.
        durationHandler = new Handler();
    }

    @Override
    public void resume() {
        dataListener.startListening(context);
        ambientModeListener.startListening(context);

        durationHandler.post(durationRunnable);

        view.updateStartTime(startUTC);
        view.updateForState(currentRecordingState);
    }

    @Override
    public void pause() {
        dataListener.stopListening(context);
        ambientModeListener.stopListening(context);

        durationHandler.removeCallbacks(durationRunnable);
    }
}
