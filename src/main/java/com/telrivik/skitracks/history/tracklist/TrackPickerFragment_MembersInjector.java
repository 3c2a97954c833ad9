/*
 * Provides static setters that write each dependency straight into a TrackPickerFragment field;
 * the component calls them one after another while injecting. The fields must be visible from this
 * package for these assignments to compile.
 */
package com.telrivik.skitracks.history.tracklist;

import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;
import com.telrivik.skitracks.onboarding.UserService;
import com.telrivik.skitracks.work.WorkScheduler;

public final class TrackPickerFragment_MembersInjector {
    public TrackPickerFragment_MembersInjector() {
    }

    public static void injectOnboarding(TrackPickerFragment instance, UserService onboarding) {
        instance.onboardingManager = onboarding;
    }

    public static void injectSyncManager(TrackPickerFragment instance, LocalTrackStorage syncManager) {
        instance.syncManager = syncManager;
    }

    public static void injectPresenter(TrackPickerFragment instance, TrackPickerPresenter presenter) {
        instance.presenter = presenter;
    }

    /**
     * The scheduler goes into the field named syncWorkScheduler.
     */
    public static void injectWorkScheduler(TrackPickerFragment instance, WorkScheduler scheduler) {
        instance.syncWorkScheduler = scheduler;
    }
}
