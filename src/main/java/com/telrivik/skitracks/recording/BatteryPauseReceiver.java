package com.telrivik.skitracks.recording;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.SkiTracksApplication;

import javax.inject.Inject;

/**
 * Base for screens that react to the local battery-below-limit broadcast sent by BatteryMonitor;
 * subclasses decide what to do in onPaused.
 */
public abstract class BatteryPauseReceiver extends BroadcastReceiver {

    @Inject
    RecordingController trackingController;

    public abstract void onPaused();

    public void showPausedDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(CoreApplication.getAppContext().getString(R.string.tracking_forcefully_paused_title))
                .setMessage(CoreApplication.getAppContext().getString(R.string.tracking_battery_stopped))
                .setPositiveButton(CoreApplication.getAppContext().getString(R.string.resume), (dialog, which) -> trackingController.startRecording(i.e.a().a()))
                .setNegativeButton(CoreApplication.getAppContext().getString(R.string.ok), null)
                .show();
        // Showing the dialog counts as handling the event, so the notification and the persisted
        // fired flag are both cleared.
        BatteryMonitor.cancelNotification(context);
        BatteryMonitor.setFired(context, false);
    }

    public void register(Context context) {
        // Uses a local broadcast, so only broadcasts sent inside this app reach the receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter("com.telrivik.skitracks.battery-below-limit"));
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // trackingController is injected here on every receive rather than at construction, so it
        // is null until the first broadcast arrives.
        BatteryPauseReceiverInjectorImpl.builder()
                .setComponent(((SkiTracksApplication)context.getApplicationContext()).getAppComponent())
                .build()
                .inject(this);

        onPaused();
    }

    interface BatteryPauseReceiverInjector {
        void inject(BatteryPauseReceiver receiver);
    }
}
