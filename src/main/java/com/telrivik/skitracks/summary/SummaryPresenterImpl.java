/*
 * Drives a watch summary screen. It caches the recording state, elapsed duration, metrics, lift
 * requirement and unit choice read from a DataItemHandler. It replays them to the view on resume
 * and forwards later changes from a DataListener. Elapsed time comes from a self-reposting
 * Runnable on a Handler, which ticks while recording and stops once it has shown a fixed value.
 * init must run before resume, since it sets the context, view and Handler that resume and every
 * callback use; pause unregisters both listeners and cancels the pending tick.
 */
package com.telrivik.skitracks.summary;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.telrivik.skitracks.AmbientModeListener;
import com.telrivik.skitracks.WearActivity.RecordingState;
import com.telrivik.skitracks.data.DataItemHandler;
import com.telrivik.skitracks.data.DataListener;
import com.telrivik.skitracks.data.MetricsBundle;

public class SummaryPresenterImpl implements SummaryPresenter {

    private static final String LOG_TAG = "SumPresenterImpl";

    /**
     * Tick periods in milliseconds for postDelayed; in ambient mode the duration text changes at
     * most every 10 s instead of every second.
     */
    private static final long NORMAL_DURATION_INTERVAL = 1000;
    private static final long AMBIENT_DURATION_INTERVAL = 10000;

    private Context                 context;
    private SummaryPresenter.View   view;
    private Handler                 durationHandler;

    private RecordingState currentRecordingState;
    /**
     * Recorded seconds accumulated up to resumeUTC; the live value adds the wall-clock seconds
     * elapsed since resumeUTC.
     */
    private double durationAtStartSeconds;
    private double resumeUTC;

    private MetricsBundle   lastMetricsBundle;
    private boolean         lastRequiresLift;
    private boolean         lastUnitsMetric;

    private DataListener dataListener = new DataListener() {
        @Override
        public void recordingStatusChanged(RecordingState recordingState, double startUTC, double resumeUTC, double durationSeconds) {
            currentRecordingState = recordingState;
            SummaryPresenterImpl.this.resumeUTC = resumeUTC;
            durationAtStartSeconds = durationSeconds;
            view.updateForState(currentRecordingState);

            // Cancelling before posting keeps a single tick loop, since a state change while a
            // delayed tick is queued would otherwise start a second one.
            durationHandler.removeCallbacks(durationRunnable);
            durationHandler.post(durationRunnable);
        }

        @Override
        public void locationChanged(String location, String error, String accuracy) { }

        @Override
        public void metricsChanged(MetricsBundle metricsBundle) {
            lastMetricsBundle = metricsBundle;
            view.updateMetrics(metricsBundle);
        }

        @Override
        public void unitsChanged(boolean units) {
            lastUnitsMetric = units;
            view.updateUnits(lastUnitsMetric);
        }

        @Override
        public void requiresLift(boolean requires) {
            lastRequiresLift = requires;
            view.updateRequiresLift(lastRequiresLift);
        }
    };

    private Runnable durationRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentRecordingState == RecordingState.RECORDING) {
                // Elapsed = stored duration + seconds since resume, e.g. 120 s stored, resumeUTC
                // 1000 and a clock of 1030 s give 150 s.
                view.updateDuration(durationAtStartSeconds + (System.currentTimeMillis() / 1000.0 - resumeUTC));
                durationHandler.postDelayed(durationRunnable, view.isAmbient() ? AMBIENT_DURATION_INTERVAL : NORMAL_DURATION_INTERVAL);
            } else {
                view.updateDuration(durationAtStartSeconds);
            }
        }
    };

    private AmbientModeListener ambientModeListener = new AmbientModeListener() {
        @Override
        public void updateAmbientMode() {
        }

        @Override
        public void enterAmbientMode() {
            view.updateUIForAmbient(true);
            durationHandler.removeCallbacks(durationRunnable);
            durationHandler.post(durationRunnable);
        }

        @Override
        public void exitAmbientMode() {
            view.updateUIForAmbient(false);
            // Drop the queued ambient tick so only one loop runs at the normal interval.
            durationHandler.removeCallbacks(durationRunnable);
            durationHandler.post(durationRunnable);
        }
    };

    @Override
    public void init(Context context, SummaryPresenter.View view, DataItemHandler dataItemHandler) {
        this.context = context;
        this.view = view;

        currentRecordingState = dataItemHandler.getLastRetrievedRecordingState();
        // A missing state is treated as STOPPED, so the first tick shows the stored duration
        // without starting a loop.
        if (currentRecordingState == null) {
            currentRecordingState = RecordingState.STOPPED;
        }

        resumeUTC = dataItemHandler.getLastResumeUTC();
        durationAtStartSeconds = dataItemHandler.getLastDuration();
        Log.d(LOG_TAG, "Duration at Start: " + durationAtStartSeconds);

        // The no-argument Handler binds to the calling thread's Looper, so ticks run on the thread
        // that called init.
        durationHandler = new Handler();

        lastMetricsBundle = dataItemHandler.getLastMetricsBundle();
        lastRequiresLift = dataItemHandler.getLastRequiresLift();
        lastUnitsMetric = dataItemHandler.getLastUnitsMetric();
    }

    @Override
    public void resume() {
        dataListener.startListening(context);
        ambientModeListener.startListening(context);

        durationHandler.post(durationRunnable);

        // Replays the cached values so the view is filled before the listener delivers anything
        // new.
        view.updateForState(currentRecordingState);
        view.updateMetrics(lastMetricsBundle);
        view.updateRequiresLift(lastRequiresLift);
        view.updateUnits(lastUnitsMetric);
    }

    @Override
    public void pause() {
        dataListener.stopListening(context);
        ambientModeListener.stopListening(context);

        durationHandler.removeCallbacks(durationRunnable);
        durationHandler.removeCallbacks(durationRunnable);
    }
}
