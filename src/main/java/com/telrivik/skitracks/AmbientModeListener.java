/*
 * Relays ambient-mode changes from a sender to any number of receivers through the app-local
 * broadcast manager. The static send methods post an intent that carries one of three action
 * strings. A subclass registered with startListening gets each of these dispatched to the matching
 * abstract callback in onReceive. Each startListening call should be paired with stopListening on
 * the same instance, because unregistering removes only that receiver.
 */
package com.telrivik.skitracks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class AmbientModeListener extends BroadcastReceiver {

    private static final String ENTERED_AMBIENT_MODE_ACTION = "com.telrivik.skitracks.wear.enteredambientmode";
    private static final String UPDATE_AMBIENT_MODE_ACTION = "com.telrivik.skitracks.wear.updateambientmode";
    private static final String EXIT_AMBIENT_MODE_ACTION = "com.telrivik.skitracks.wear.exitambientmode";

    public abstract void enterAmbientMode();
    public abstract void updateAmbientMode();
    public abstract void exitAmbientMode();

    public void startListening(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ENTERED_AMBIENT_MODE_ACTION);
        filter.addAction(UPDATE_AMBIENT_MODE_ACTION);
        filter.addAction(EXIT_AMBIENT_MODE_ACTION);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    public void stopListening(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the three registered actions can arrive, so the final else handles the exit action;
        // any other action would also reach exitAmbientMode.
        if (intent.getAction().equals(ENTERED_AMBIENT_MODE_ACTION)) {
            enterAmbientMode();
        }
        else if (intent.getAction().equals(UPDATE_AMBIENT_MODE_ACTION)) {
            updateAmbientMode();
        }
        else {
            exitAmbientMode();
        }
    }

    // Public calls for sending messages with intents

    public static void sendEnterAmbientMode(Context context) {
        sendIntentWithAction(context, ENTERED_AMBIENT_MODE_ACTION);
    }

    public static void sendUpdateAmbientMode(Context context) {
        sendIntentWithAction(context, UPDATE_AMBIENT_MODE_ACTION);
    }

    public static void sendExitAmbientMode(Context context) {
        sendIntentWithAction(context, EXIT_AMBIENT_MODE_ACTION);
    }

    private static void sendIntentWithAction(Context context, String action) {
        // The intent carries no extras; the action string alone identifies the event.
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
