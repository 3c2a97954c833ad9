/*
 * Declares what a view showing recording state and ambient mode must accept from its callers.
 */
package com.telrivik.skitracks;

public interface StateView {
    boolean isAmbient();
    void updateUIForAmbient(boolean isAmbient);
    void updateForState(WearActivity.RecordingState recordingState);
}
