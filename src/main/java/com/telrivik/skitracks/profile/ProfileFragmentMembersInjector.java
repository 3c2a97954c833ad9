/*
 * Static setters that write ProfileComponent's resolved dependencies into ProfileFragment's
 * fields; they live in the fragment's package because those fields have no access modifier and are
 * therefore package-private.
 */
package com.telrivik.skitracks.profile;

import app.scheduling.SchedulerProvider;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;
import com.telrivik.skitracks.recording.RecordingController;

public final class ProfileFragmentMembersInjector {

    public static void injectSyncManager(ProfileFragment instance, LocalTrackStorage syncManager) {
        instance.syncManager = syncManager;
    }

    public static void injectRecorder(ProfileFragment instance, RecordingController recorder) {
        instance.recorder = recorder;
    }

    public static void injectEventBus(ProfileFragment instance, SchedulerProvider eventBus) {
        instance.eventBus = eventBus;
    }
}
