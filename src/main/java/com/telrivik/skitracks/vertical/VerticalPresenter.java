package com.telrivik.skitracks.vertical;

import android.content.Context;

import com.telrivik.skitracks.Presenter;
import com.telrivik.skitracks.StateView;
import com.telrivik.skitracks.data.DataItemHandler;
import com.telrivik.skitracks.data.MetricsBundle;

/**
 * Drives the vertical screen: feeds cached and live data into a View.
 */
public interface VerticalPresenter extends Presenter {

    /**
     * The View may receive calls from any thread and before its layout exists; the fragment
     * handles both.
     */
    interface View extends StateView {

        void updateMetrics(MetricsBundle metrics);

        void updateUIForRequiresLift(boolean requiresLift);

        void updateUnits(boolean isMetric);

    }

    /**
     * initialize the state of the presenter.
     * the presenter can safely assume this will be called prior to resume
     *
     * @param context
     * @param view
     * @param dataItemHandler
     */
    void init(Context context, View view, DataItemHandler dataItemHandler);
}
