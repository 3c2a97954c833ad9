/*
 * Sets out the contract between the speed screen and its presenter: init hands over the context,
 * the view and the shared DataItemHandler, and View receives speed metrics and units on top of
 * StateView's callbacks.
 */
package com.telrivik.skitracks.speed;

import android.content.Context;

import com.telrivik.skitracks.Presenter;
import com.telrivik.skitracks.StateView;
import com.telrivik.skitracks.data.DataItemHandler;
import com.telrivik.skitracks.data.MetricsBundle;

public interface SpeedPresenter extends Presenter {
	void init(Context context, View view, DataItemHandler dataItemHandler);

	interface View extends StateView {
		void updateMetrics(MetricsBundle metricsBundle);
		void updateUnits(boolean useMetric);
	}
}
