/*
 * Local broadcast receiver for session-status changes. It reads a SessionState extra and calls the
 * login or logout hook.
 */
package com.telrivik.skitracks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class UserSessionReceiver extends BroadcastReceiver {

    /**
     * Registers with LocalBroadcastManager, so only broadcasts sent inside this app are delivered.
     */
    public void register(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter("com.telrivik.skitracks.user-session-status-changed"));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UserSessionReceiver.SessionState state =
                (UserSessionReceiver.SessionState) intent.getSerializableExtra("user-session-state");

        // Any value other than LOGGED_IN, including a missing extra that reads as null, is handled
        // as a logout.
        if (state == UserSessionReceiver.SessionState.LOGGED_IN) {
            onSessionLoggedIn();
        } else {
            onSessionLoggedOut();
        }
    }

    public abstract void onSessionLoggedIn();

    public abstract void onSessionLoggedOut();

    public enum SessionState {
        LOGGED_IN,
        LOGGED_OUT
    }
}
