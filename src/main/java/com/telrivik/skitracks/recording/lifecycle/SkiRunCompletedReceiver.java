/*
 * Signals that a ski run finished through an in-process local broadcast. The static sendBroadcast
 * posts an Intent with a fixed action, and each registered subclass instance then gets
 * onSkiRunCompleted. Pair register and unregister on the same instance.
 */
package com.telrivik.skitracks.recording.lifecycle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class SkiRunCompletedReceiver extends BroadcastReceiver {

    public static void sendBroadcast(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.telrivik.skitracks.newskiruncompleted"));
    }

    public void register(Context context) {
        // listen for completed ski runs
        IntentFilter intentFilter = new IntentFilter("com.telrivik.skitracks.newskiruncompleted");
        LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Only this action reaches the callback, even if the instance is registered with a wider
        // filter.
        if (intent.getAction().equals("com.telrivik.skitracks.newskiruncompleted")) {
            onSkiRunCompleted();
        }
    }

    protected abstract void onSkiRunCompleted();
}
