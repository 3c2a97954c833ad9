/*
 * Shows the watch's record and save buttons and hands each tap to an ActionPresenterImpl, which
 * decides between start, pause and stop. The presenter reports back through the View callbacks.
 * The fragment creates the presenter with the view, initialises it once the host activity exists,
 * and resumes and pauses it along with the fragment. Callbacks that change the buttons post their
 * work to the main looper, so they can be called from any thread, and each posted task reads the
 * button fields only when it runs.
 */
package com.telrivik.skitracks.action;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.wearable.view.CircledImageView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrivik.skitracks.R;
import com.telrivik.skitracks.StateFragment;
import com.telrivik.skitracks.WearActivity;

public class ActionFragment extends StateFragment implements ActionPresenter.View {
    private static final String LOG_TAG = "ActionFrag";

    private ActionPresenter actionPresenter;

    private CircledImageView action, save;
    private TextView status;

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        android.view.View basicUILay = inflater.inflate(R.layout.frag_action, container, false);

        action = (CircledImageView) basicUILay.findViewById(R.id.civ_fa_action);
        save = (CircledImageView) basicUILay.findViewById(R.id.civ_fa_save);
        status = (TextView) basicUILay.findViewById(R.id.tv_fa_status);

        // Created here so the click listeners below always have a presenter to call; it stays
        // uninitialised until onActivityCreated runs.
        actionPresenter = new ActionPresenterImpl();

        action.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // The presenter chooses between start and pause from the last recording state it
                // has seen.
                actionPresenter.statePressed();
            }
        });

        save.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                actionPresenter.stopPressed();
            }
        });
        isAmbient = false;

        return basicUILay;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // Both casts need the host activity: one to Listener, one to WearActivity. If either
            // cast fails, init is skipped and only the log entry records it.
            actionPresenter.init(getActivity(), (ActionPresenter.Listener) getActivity(), ((WearActivity)getActivity()).getDataItemHandler(), this);
        } catch (ClassCastException e) {
            Log.e(LOG_TAG, "Must implement ActionPresenter.Listener", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // resume and pause are paired with the fragment lifecycle, so the presenter's listeners
        // are registered only between onResume and onPause.
        actionPresenter.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        actionPresenter.pause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public TextView getStatusText() {
        return status;
    }

    @Override
    public void updateUIForAmbient(boolean newIsAmbient) {
        super.updateUIForAmbient(newIsAmbient);

        // The posted task reads the inherited isAmbient field when it runs, not the newIsAmbient
        // argument, so it uses whatever that field holds at that moment.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // action is null until onCreateView has run, and save is assigned in the same
                // place, so this one check guards both.
                if (action != null) {
                    if (isAmbient) {
                        action.setCircleColor(getResources().getColor(R.color.grey));
                        save.setCircleColor(getResources().getColor(R.color.dark_grey));
                    } else {
                        action.setCircleColor(getResources().getColor(R.color.wearable_action));
                        save.setCircleColor(getResources().getColor(R.color.state_red));
                    }
                }
            }
        };

        mainHandler.post(myRunnable);
    }

    @Override
    public void updateForState(final WearActivity.RecordingState state) {
        super.updateForState(state);

        // RECORDING shows the pause icon and hides save. PAUSED shows the play icon with save
        // visible, so a paused run can be stopped. Any other state, such as STOPPED, shows play
        // and hides save.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if (state == WearActivity.RecordingState.RECORDING) {

                    //hide the save button
                    if (action != null)
                        action.setImageResource(R.drawable.ic_full_pause);
                    if (save != null)
                        save.setVisibility(android.view.View.GONE);

                } else {

                    if (action != null)
                        action.setImageResource(R.drawable.ic_full_play);
                    if (save != null) {
                        if (state == WearActivity.RecordingState.PAUSED)
                            save.setVisibility(android.view.View.VISIBLE);
                        else
                            save.setVisibility(android.view.View.GONE);
                    }

                }
            }
        };

        mainHandler.post(myRunnable);
    }
}
