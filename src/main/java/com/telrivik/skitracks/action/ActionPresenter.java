package com.telrivik.skitracks.action;

import android.content.Context;

import com.telrivik.skitracks.Presenter;
import com.telrivik.skitracks.StateView;
import com.telrivik.skitracks.data.DataItemHandler;

/**
 * Presenter behind the action screen: it turns button presses into start, pause or stop calls and
 * pushes recording state to the view.
 */
public interface ActionPresenter extends Presenter {

    interface View extends StateView {
        void updateUIForAmbient(boolean isAmbient);
    }


    /**
     * Implemented by the host activity, which performs the actual start, pause and stop.
     */
    interface Listener {
        void startPressed();
        void pausePressed();
        void stopPressed();
    }


    /**
     * The start/pause button has been pressed. The state should be updated
     */
    void statePressed();

    /**
     * The stop button has been pressed. The state should be updated
     */
    void stopPressed();

    /**
     * Sets up the presenters with the view, listeners and data handler
     * @param context the context used to register the listeners
     * @param listener receives the button presses
     * @param dataLoader supplies the last known recording state
     * @param view the view to update
     */
    void init(Context context, Listener listener, DataItemHandler dataLoader, View view);
}
