/*
 * Sets the activity's trackStorage field to the given LocalTrackStorage;
 * DaggerAnalysisSectionDisplayComponent calls it from onReady.
 */
package com.telrivik.skitracks.ui.analysis.sections;


import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;

public final class AnalysisSectionDisplayActivityMembersInjector {
    public static void injectSyncManager(AnalysisSectionDisplayActivity instance,
            LocalTrackStorage syncManager) {
        instance.trackStorage = syncManager;
    }
}
