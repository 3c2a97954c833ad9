/*
 * Contract between the time screen and its presenter: the view takes elapsed seconds and a start
 * time, and init supplies the cached state.
 */
package com.telrivik.skitracks.time;

import android.content.Context;

import com.telrivik.skitracks.Presenter;
import com.telrivik.skitracks.StateView;
import com.telrivik.skitracks.data.DataItemHandler;

public interface TimePresenter extends Presenter {

    interface View extends StateView {
        void updateDuration(double durationSeconds);
        void updateStartTime(double startTimeUTC);
    }

    void init(Context context, View view, DataItemHandler dataItemHandler);
}
