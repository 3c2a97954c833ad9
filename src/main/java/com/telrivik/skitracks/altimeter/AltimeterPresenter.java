package com.telrivik.skitracks.altimeter;

import android.content.Context;

import com.telrivik.skitracks.Presenter;
import com.telrivik.skitracks.StateView;
import com.telrivik.skitracks.data.DataItemHandler;
import com.telrivik.skitracks.data.MetricsBundle;

/**
 * Presenter behind the altimeter screen: it forwards recording state, altitude metrics, current
 * altitude and units to the view.
 */
public interface AltimeterPresenter extends Presenter {

    interface View extends StateView {

        /**
         * Update the altimeter metrics
         * @param metricsBundle the metrics holding the min and max altitude, or null to clear them
         */
        void updateMetrics(MetricsBundle metricsBundle);

        /**
         * Update the current altitude
         * @param altitude the current altitude, or null if unknown
         */
        void updateCurrentAltitude(String altitude);


        /**
         * The units have changed
         * @param isMetric whether metric units are used
         */
        void updateUnits(boolean isMetric);

    }

    /**
     * Sets up the presenters with the view, listeners and data handler
     * @param context the context used to register the listeners
     * @param altimeterView the view to update
     * @param dataItemHandler supplies the last known data
     */
    void init(Context context, AltimeterPresenter.View altimeterView, DataItemHandler dataItemHandler);
}
