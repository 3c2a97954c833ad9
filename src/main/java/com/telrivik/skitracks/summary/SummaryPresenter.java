/*
 * Sets out the contract between the summary screen and its presenter; View adds metrics, duration,
 * unit and lift callbacks, and redeclares updateUIForAmbient from StateView.
 */
package com.telrivik.skitracks.summary;

import android.content.Context;

import com.telrivik.skitracks.Presenter;
import com.telrivik.skitracks.StateView;
import com.telrivik.skitracks.data.DataItemHandler;
import com.telrivik.skitracks.data.MetricsBundle;

public interface SummaryPresenter extends Presenter {
	void init(Context context, View view, DataItemHandler dataItemHandler);

	interface View extends StateView {
		void updateMetrics(MetricsBundle metricsBundle);
		void updateDuration(double durationVal);
		void updateUnits(boolean useMetric);
		void updateRequiresLift(boolean requiresLift);
		@Override
		void updateUIForAmbient(boolean ambientActive);
	}
}
