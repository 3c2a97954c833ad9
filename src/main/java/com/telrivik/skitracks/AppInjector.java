/*
 * Static setters that store each service in the matching protected field of a CoreApplication,
 * which is reachable because both classes share a package. Each call replaces whatever the field
 * held before, and null is stored as given. CoreApplication's startup reads these fields after its
 * component's injectApp call, so they need to be filled by then.
 */
package com.telrivik.skitracks;

import com.telrivik.skitracks.analysis.TrackReprocessor;
import com.telrivik.skitracks.appwear.WearSync;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;
import com.telrivik.skitracks.onboarding.UserService;
import com.telrivik.skitracks.utils.TrackNamer;

public final class AppInjector {

    public static void injectOnboardingManager(CoreApplication app, UserService onboardingManager) {
        app.onboardingManager = onboardingManager;
    }

    public static void injectSyncManager(CoreApplication app, LocalTrackStorage syncManager) {
        app.syncManager = syncManager;
    }

    public static void injectSettings(CoreApplication app, TrackNamer settings) {
        app.settings = settings;
    }

    public static void injectCrashReporter(CoreApplication app, CrashReporter crashReporter) {
        app.crashReporter = crashReporter;
    }

    public static void injectTrackStore(CoreApplication app, TrackReprocessor trackStore) {
        app.trackStore = trackStore;
    }

    public static void injectWearManager(CoreApplication app, WearSync wearManager) {
        app.wearManager = wearManager;
    }
}
