/*
 * Contract between the last-run screen and its presenter: init gives the presenter a context, the
 * View it drives and a data item handler with cached values, and View lists the updates it pushes.
 */
package com.telrivik.skitracks.lastrun;

import android.content.Context;

import com.telrivik.skitracks.Presenter;
import com.telrivik.skitracks.StateView;
import com.telrivik.skitracks.data.DataItemHandler;
import com.telrivik.skitracks.data.LastRunBundle;

public interface LastRunPresenter extends Presenter {

    public void init(Context context, View view, DataItemHandler dataItemHandler);

    public interface View extends StateView {

        void updateWithLastRun(LastRunBundle lastRunBundle);
        void updateUIForRequiresLift(boolean requiresLift);
        void updateUnits(boolean isMetric);
    }
}
