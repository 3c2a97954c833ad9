/*
 * Dagger factory that produces a WearSync from a recording controller and a location source, each
 * taken from its provider when get is called.
 */
package com.telrivik.skitracks.appwear;

import dagger.internal.Factory;

import com.telrivik.skitracks.recording.RecordingController;
import com.telrivik.skitracks.recording.location.LocationSourceManager;

import javax.inject.Provider;

public final class WearSyncFactory
        implements Factory<WearSync> {
    
    private final Provider<RecordingController> recorderProvider;
    private final Provider<LocationSourceManager> trackRepositoryProvider;

    public WearSyncFactory(Provider<RecordingController> recorderProvider, Provider<LocationSourceManager> trackRepositoryProvider) {
        this.recorderProvider = recorderProvider;
        this.trackRepositoryProvider = trackRepositoryProvider;
    }

    public static WearSyncFactory create(Provider<RecordingController> recorderProvider, Provider<LocationSourceManager> trackRepositoryProvider) {
        return new WearSyncFactory(recorderProvider, trackRepositoryProvider);
    }


    @Override
    public WearSync get() {
        // Each call builds a new WearSync, and that constructor starts its own Wearable client
        // connection.
        return new WearSync(recorderProvider.get(), trackRepositoryProvider.get());
    }
}
