/*
 * Records that the GPS provider went away and lets screens react. handleGpsDisabled stores a flag
 * and sends an in-app broadcast. Each subclass's onPaused runs when that broadcast arrives, and
 * showGpsDialog tells the user, cancels the notification and clears the flag. The stored flag
 * stays set until the dialog clears it, so a screen that was not registered at the time can still
 * find it through isGpsDisabled.
 */
package com.telrivik.skitracks.recording;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.R;

import timber.log.Timber;

public abstract class GpsPauseReceiver extends BroadcastReceiver {

    public static boolean isGpsDisabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("com.telrivik.skitracks.gps-provider-disabled", false);
    }

    @SuppressLint("CommitPrefEdits")
    public static void setGpsDisabled(Context context, boolean disabled) {
        // commit writes synchronously before returning, unlike apply in BatteryMonitor, so the
        // flag is on disk before handleGpsDisabled broadcasts; the boolean result is not checked.
        PreferenceManager.getDefaultSharedPreferences(context).edit().
                putBoolean("com.telrivik.skitracks.gps-provider-disabled", disabled).commit();
    }

    public static void handleGpsDisabled(Context context) {
        Timber.i("GPS Provider disabled");

        setGpsDisabled(context, true);

        // The action string matches the preference key, and only receivers registered through
        // register hear it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.telrivik.skitracks.gps-provider-disabled"));
    }

    public void cancelNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(147);
    }
    public abstract void onPaused();

    public void showGpsDialog(Context context) {
        // The dialog has only an OK button; unlike the battery dialog, it offers no way to resume
        // from here.
        new AlertDialog.Builder(context)
                .setTitle(CoreApplication.getAppContext().getString(R.string.tracking_forcefully_paused_title))
                .setMessage(CoreApplication.getAppContext().getString(R.string.tracking_gps_stopped))
                .setPositiveButton(CoreApplication.getAppContext().getString(R.string.ok), null)
                .show();
        cancelNotification(context);

        setGpsDisabled(context, false);
    }

    public void register(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter("com.telrivik.skitracks.gps-provider-disabled"));
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        onPaused();
    }
}
