/*
 * Turns wearable messages and one start intent into recording controller calls. onCreate builds an
 * injector from the application component and fills recordingController, so each callback after it
 * can use the controller. Message paths select start, pause or save. Start and pause are stamped
 * with the clock's current time, while save takes no time. Unknown paths and actions are ignored,
 * and each callback still passes on to the superclass.
 */
package com.telrivik.skitracks.appwear;

import android.content.Intent;

import com.telrivik.skitracks.SkiTracksApplication;
import com.telrivik.skitracks.recording.Clock;
import com.telrivik.skitracks.recording.RecordingController;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import timber.log.Timber;

public class SkiTracksWearableListenerService extends WearableListenerService {

    interface ServiceInjector {
        void inject(SkiTracksWearableListenerService listenerService);
    }

    RecordingController recordingController;

    @Override
    public void onCreate() {
        super.onCreate();

        ServiceInjector serviceInjector = ServiceInjectorImpl.builder()
                .setAppComponent(((SkiTracksApplication) getApplication()).getComponent())
                .build();

        serviceInjector.inject(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int starId) {
        // A null intent (a sticky restart) or action is switched as "" and ignored; other actions
        // are ignored too and passed to the superclass.
        switch (intent == null || intent.getAction() == null ? "" : intent.getAction()) {
            case "com.telrivik.skitracks.wearablestartrecording":
                Timber.d("Received begin recording intent");
                Timber.i("Wearable start recording");

                recordingController.startRecording(Clock.Companion.getClock().getNow());

                break;
        }

        return super.onStartCommand(intent, flags, starId);
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Matching is on the exact path string, so a path with extra segments such as
        // /beginrecording/x matches no case.
        switch (messageEvent.getPath()) {
            case "/beginrecording":
                Timber.i("Begin recording from wear");
                recordingController.startRecording(Clock.Companion.getClock().getNow());

                break;
            case "/pauserecording":
                Timber.i("Pause recording from wear");
                recordingController.pauseRecording(Clock.Companion.getClock().getNow());

                break;
            case "/saverecording":
                Timber.i("Save track from wear");
                recordingController.saveRecording();

                break;
        }

        // The superclass call runs after the switch for every path, including paths that no case
        // handles.
        super.onMessageReceived(messageEvent);
    }
}
