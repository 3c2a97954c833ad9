/*
 * Broadcast receiver that maps two notification actions onto the recording controller, stamping
 * each with the current time from Clock. Injection happens inside onReceive before the action is
 * read, so the controller field is set on every broadcast.
 */
package com.telrivik.skitracks.recording;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telrivik.skitracks.CoreApplication;

import javax.inject.Inject;

/**
 * Receives the Start/Resume and Pause actions of the recording notification (explicit broadcasts
 * built by NotificationHelper) and passes them to the recording controller.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Inject
    RecordingController trackingController;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Manifest receivers are created by the system, so the controller is injected on receive.
        NotificationReceiverInjectorImpl.builder()
                .setComponent(((CoreApplication) context.getApplicationContext()).getComponent())
                .build()
                .inject(this);

        // The constant is on the left, so a null action simply matches nothing, and any other
        // action is ignored without error.
        if ("com.telrivik.skitracks.notif.startrecording".equals(intent.getAction())) {
            trackingController.startRecording(Clock.Companion.getClock().getNow());
        } else if ("com.telrivik.skitracks.notif.pauserecording".equals(intent.getAction())) {
            trackingController.pauseRecording(Clock.Companion.getClock().getNow());
        }
    }

    interface NotificationReceiverInjector {
        void inject(NotificationReceiver receiver);
    }
}
