/*
 * Decides when the battery is low enough to pause recording. onReceive checks each battery-changed
 * broadcast. On the first low reading, onBatteryLow stores a fired flag, shows a notification and
 * sends the in-app battery-below-limit broadcast that BatteryPauseReceiver turns into onPaused.
 * The in-memory fired field stops repeats within one monitor, while the stored preference flag
 * lets screens check isFired later. register clears only the stored flag, and markFired sets only
 * the in-memory one.
 */
package com.telrivik.skitracks.recording;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telrivik.skitracks.notification.NotificationHelper;
import com.telrivik.skitracks.utils.AppPreferences;

import timber.log.Timber;

/**
 * Watches sticky battery broadcasts and fires once when the device is unplugged and at or below
 * the configured level, then again only after it has been charging or above that level.
 */
public class BatteryMonitor extends BroadcastReceiver {

    private NotificationHelper notifier;
    private boolean fired = false;

    public BatteryMonitor(NotificationHelper notifier) {
        this.notifier = notifier;
    }

    @SuppressLint("CommitPrefEdits")
    public static void setFired(Context context, boolean fired) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().
                putBoolean("com.telrivik.skitracks.battery-monitor-fired", fired).apply();
    }

    public static boolean isFired(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("com.telrivik.skitracks.battery-monitor-fired", false);
    }

    public static boolean isBatteryLow(Context context) {
        // With a null receiver nothing is registered; the call just returns the last sticky
        // battery intent as a one-off reading.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return isUnplugged(intent) && isLevelLow(context, intent);
    }

    public static void cancelNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(294);
    }

    private void onBatteryLow(Context context) {

        Timber.i("Battery monitor fired");
        // Stored before the broadcast goes out, so a receiver reacting to it already sees isFired
        // return true.
        setFired(context, true);

        notifier.showBatteryStoppedNotification();

        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.telrivik.skitracks.battery-below-limit"));
    }

    public void register(Context context) {
        setFired(context, false);
        // Battery-changed is a sticky broadcast, so registering delivers the current state to
        // onReceive at once, and an already low battery fires then unless markFired came first.
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With monitoring switched off, the fired field is left unchanged, neither set nor
        // cleared.
        if (AppPreferences.isBatteryMonitoringEnabled(context)) {
            // Both conditions must hold and the monitor must not have fired yet; charging or a
            // level above the limit never triggers it, and lets it fire again.
            boolean low = isUnplugged(intent) && isLevelLow(context, intent);
            if (low && !fired) {
                fired = true;
                onBatteryLow(context);
            } else if (!low) {
                fired = false;
            }
        }
    }

    private static boolean isUnplugged(Intent intent) {
        // A missing extra reads as 0 and counts as unplugged; any nonzero plug type counts as
        // charging.
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        return plugged == 0;
    }

    private static boolean isLevelLow(Context context, Intent intent) {
        // The check is inclusive: with a limit of 15, level 15 is low and 16 is not. A missing
        // extra reads as 0, which is low for any limit of 0 or more.
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        return level <= AppPreferences.getBatteryMonitoringLevel(context);
    }

    public void markFired() {
        fired = true;
    }
}
