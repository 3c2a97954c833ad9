/*
 * Declares three lifecycle hooks, pause, onStart and onStop, for implementers.
 */
package com.telrivik.skitracks;

public interface SessionCallbacks {

    void pause();

    void onStart();

    void onStop();
}
