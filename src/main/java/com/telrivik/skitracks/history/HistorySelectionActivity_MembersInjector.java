package com.telrivik.skitracks.history;

import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;
import com.telrivik.skitracks.onboarding.UserService;
import com.telrivik.skitracks.work.WorkScheduler;

/**
 * Sets the activity's injected fields directly; the fields must stay package-visible.
 */
public final class HistorySelectionActivity_MembersInjector {

    public static void injectLoginManager(HistorySelectionActivity instance, UserService loginManager) {
        instance.loginManager = loginManager;
    }

    public static void injectSyncManager(HistorySelectionActivity instance, LocalTrackStorage syncManager) {
        instance.syncManager = syncManager;
    }

    public static void injectWorkScheduler(HistorySelectionActivity instance, WorkScheduler workScheduler) {
        instance.workScheduler = workScheduler;
    }
}
