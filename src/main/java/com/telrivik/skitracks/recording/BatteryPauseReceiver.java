/*
 * Turns the monitor's in-app battery-below-limit broadcast into a call to onPaused, which each
 * subclass supplies, and shows the dialog telling the user that recording was paused. The dialog
 * path injects a RecordingController on demand, so its Resume button can restart recording at the
 * current clock time. It then clears the battery notification and the stored fired flag.
 */
package com.telrivik.skitracks.recording;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.R;

import javax.inject.Inject;

public abstract class BatteryPauseReceiver extends BroadcastReceiver {

    @Inject
    RecordingController trackingController;

    public abstract void onPaused();

    public void showPausedDialog(Context context) {
        // trackingController is injected here, so the Resume button works whether the dialog comes
        // from a broadcast or from the persisted fired flag.
        BatteryPauseReceiverInjectorImpl.builder()
                .setComponent(((CoreApplication) context.getApplicationContext()).getComponent())
                .build()
                .inject(this);

        // The context must be able to host a dialog, such as an Activity, while the strings come
        // from the application context.
        new AlertDialog.Builder(context)
                .setTitle(CoreApplication.getAppContext().getString(R.string.tracking_forcefully_paused_title))
                .setMessage(CoreApplication.getAppContext().getString(R.string.tracking_battery_stopped))
                .setPositiveButton(CoreApplication.getAppContext().getString(R.string.resume), (dialog, which) -> trackingController.startRecording(Clock.Companion.getClock().getNow()))
                .setNegativeButton(CoreApplication.getAppContext().getString(R.string.ok), null)
                .show();
        // show returns at once, so the notification and the stored flag are cleared while the
        // dialog is still up, whichever button is pressed later.
        BatteryMonitor.cancelNotification(context);
        BatteryMonitor.setFired(context, false);
    }

    public void register(Context context) {
        // LocalBroadcastManager delivers only broadcasts sent inside this process, here the one
        // sent by BatteryMonitor.onBatteryLow.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter("com.telrivik.skitracks.battery-below-limit"));
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        onPaused();
    }

    interface BatteryPauseReceiverInjector {
        void inject(BatteryPauseReceiver receiver);
    }
}
