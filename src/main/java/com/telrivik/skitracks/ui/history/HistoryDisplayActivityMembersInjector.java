/*
 * Writes the given LocalTrackStorage into the activity's trackStorage field;
 * DaggerHistoryDisplayComponent calls it on each inject.
 */
package com.telrivik.skitracks.ui.history;

import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;

public final class HistoryDisplayActivityMembersInjector {
    public static void injectSyncManager(HistoryDisplayActivity instance,
            LocalTrackStorage syncManager) {
        instance.trackStorage = syncManager;
    }
}
