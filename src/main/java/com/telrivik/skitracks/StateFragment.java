/*
 * Base fragment that shows the recording state as text and colour in a TextView supplied by a
 * subclass, and greys that view in ambient mode. Callers push state through updateForState and
 * ambient changes through updateUIForAmbient. Both methods store the value in a field, then post
 * the view work to the main looper, so they can be called from any thread. The three labels
 * default to string resources in onCreate, and replacing them redraws the current state.
 */
package com.telrivik.skitracks;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public abstract class StateFragment extends Fragment implements StateView {

    /**
     * Null until the first updateForState call; a null state draws like STOPPED.
     */
    protected WearActivity.RecordingState currentState;
    protected boolean isAmbient;

    private String stateStopped;
    private String statePaused;
    private String stateRecording;

    /**
     * Redraws with the stored state so the new labels appear at once; if no state has arrived yet,
     * the stopped label shows.
     */
    public void setStateTexts(String stateStopped, String statePaused, String stateRecording) {
        this.stateStopped = stateStopped;
        this.statePaused = statePaused;
        this.stateRecording = stateRecording;

        updateForState(currentState);
    }

    /**
     * With one label for all three states, the text stays fixed and only the colour tracks the
     * state.
     */
    public void setStateText(String state) {
        this.stateStopped = state;
        this.statePaused = state;
        this.stateRecording = state;

        updateForState(currentState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isAmbient = false;

        // Runs on every create, so labels set with setStateTexts before onCreate are replaced by
        // the resource defaults.
        setupDefaultStateText();
    }

    private void setupDefaultStateText() {
        stateStopped = getString(R.string.recording_state_stopped);
        statePaused = getString(R.string.recording_state_paused);
        stateRecording = getString(R.string.recording_state_recording);
    }

    /**
     * A null return is tolerated, because the posted updates then skip drawing.
     */
    public abstract TextView getStatusText();

    @Override
    public boolean isAmbient() {
        return isAmbient;
    }

    @Override
    public void updateUIForAmbient(final boolean isAmbient) {
        // Set before posting, so isAmbient() reports the new mode immediately while the
        // recolouring happens later on the main thread.
        this.isAmbient = isAmbient;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                TextView statusText = getStatusText();
                if (statusText != null) {
                    // In ambient mode anti-aliasing is off and the colour is a fixed light grey
                    // for every state. On leaving ambient, RECORDING gets green and any other
                    // state, PAUSED included, gets red.
                    if (isAmbient) {
                        statusText.getPaint().setAntiAlias(false);
                        statusText.setTextColor(getResources().getColor(R.color.light_grey));
                    } else {
                        statusText.getPaint().setAntiAlias(true);
                        if (currentState == WearActivity.RecordingState.RECORDING) {
                            statusText.setTextColor(getResources().getColor(R.color.state_green));
                        }
                        else {
                            statusText.setTextColor(getResources().getColor(R.color.state_red));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void updateForState(final WearActivity.RecordingState recordingState) {
        // Stored first, so a later ambient exit or label change redraws with this state.
        currentState = recordingState;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                TextView statusText = getStatusText();
                if (statusText != null) {
                    if (recordingState == WearActivity.RecordingState.RECORDING) {
                        statusText.setText(stateRecording);
                        // The runnable reads isAmbient when it runs; in ambient mode only the text
                        // changes, which keeps the grey set by updateUIForAmbient.
                        if (!isAmbient) {
                            statusText.setTextColor(getResources().getColor(R.color.state_green));
                        }
                    } else if (recordingState == WearActivity.RecordingState.PAUSED) {
                        statusText.setText(statePaused);
                        if (!isAmbient) {
                            statusText.setTextColor(getResources().getColor(R.color.state_orange));
                        }
                    } else {
                        // Reached for STOPPED and for a null state.
                        statusText.setText(stateStopped);
                        if (!isAmbient) {
                            statusText.setTextColor(getResources().getColor(R.color.state_red));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
