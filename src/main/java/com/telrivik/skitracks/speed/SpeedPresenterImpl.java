/*
 * Relays recording data to the speed view. init seeds cached state, metrics and units from the
 * DataItemHandler; the listeners update those caches and forward each change; resume replays the
 * caches so a returning view shows current values. init must run before resume, because the
 * listener callbacks and resume dereference view and context. pause stops both listeners.
 */
package com.telrivik.skitracks.speed;

import android.content.Context;

import com.telrivik.skitracks.AmbientModeListener;
import com.telrivik.skitracks.WearActivity;
import com.telrivik.skitracks.data.DataItemHandler;
import com.telrivik.skitracks.data.DataListener;
import com.telrivik.skitracks.data.MetricsBundle;

public class SpeedPresenterImpl implements SpeedPresenter {
	private final static String LOG_TAG = "SpeedPresenterImpl";

	private Context context;
	private SpeedPresenter.View view;

	/**
	 * Last values seen, kept so that resume can replay them even when no new event arrives.
	 */
	private WearActivity.RecordingState currentRecordingState;
	private MetricsBundle lastMetricsBundle;
	private boolean lastUnitsMetric;

	/**
	 * Only state, metrics and unit events reach the view; location and lift events are ignored.
	 */
	private DataListener dataListener = new DataListener() {
		@Override
		public void recordingStatusChanged(WearActivity.RecordingState recordingState, double distance, double vertical, double duration) {
			currentRecordingState = recordingState;
			view.updateForState(recordingState);
		}

		@Override
		public void metricsChanged(MetricsBundle metricsBundle) {
			lastMetricsBundle = metricsBundle;
			view.updateMetrics(metricsBundle);
		}

		@Override
		public void unitsChanged(boolean useMetric) {
			lastUnitsMetric = useMetric;
			view.updateUnits(useMetric);
		}

		@Override
		public void locationChanged(String latitude, String longitude, String altitude) {
			// nothing required
		}

		@Override
		public void requiresLift(boolean requiresLift) {
			// nothing required
		}
	};

	/**
	 * Ambient entry and exit map to updateUIForAmbient(true) and updateUIForAmbient(false);
	 * ambient updates are ignored.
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
			// nothing required
		}
	};


	@Override
	public void init(Context context, View view, DataItemHandler dataItemHandler) {
		this.context = context;
		this.view = view;

		// get latest values from data handler
		currentRecordingState = dataItemHandler.getLastRetrievedRecordingState();
		// A handler with no recorded state yet counts as STOPPED, so the view never receives a
		// null state.
		if (currentRecordingState == null) currentRecordingState = WearActivity.RecordingState.STOPPED;
		lastMetricsBundle = dataItemHandler.getLastMetricsBundle();
		lastUnitsMetric = dataItemHandler.getLastUnitsMetric();
	}

	@Override
	public void resume() {
		dataListener.startListening(context);
		ambientModeListener.startListening(context);

		// set latest values upon resume
		view.updateForState(currentRecordingState);
		view.updateMetrics(lastMetricsBundle);
		view.updateUnits(lastUnitsMetric);
	}

	@Override
	public void pause() {
		dataListener.stopListening(context);
		ambientModeListener.stopListening(context);
	}
}
