/*
 * Dagger factory that wires a Context and a LocalTrackStorage into TrackNamer in constructor
 * order, context first. Creating the factory reads neither provider.
 */
package com.telrivik.skitracks.utils;

import android.content.Context;

import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;

import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Provider-based factory that creates a new TrackNamer on each get(), taking the context and
 * storage from their providers at that moment.
 */
public final class TrackNamerFactory implements Factory<TrackNamer> {
    private final Provider<Context> contextProvider;
    /**
     * Its values become the second constructor argument of TrackNamer.
     */
    private final Provider<LocalTrackStorage> syncManagerProvider;

    public TrackNamerFactory(Provider<Context> contextProvider, Provider<LocalTrackStorage> syncManagerProvider) {
        this.contextProvider = contextProvider;
        this.syncManagerProvider = syncManagerProvider;
    }

    /**
     * Same as calling the constructor; neither provider is validated here.
     */
    public static TrackNamerFactory create(Provider<Context> contextProvider, Provider<LocalTrackStorage> syncManagerProvider) {
        return new TrackNamerFactory(contextProvider, syncManagerProvider);
    }

    @Override
    public TrackNamer get() {
        return new TrackNamer(contextProvider.get(), syncManagerProvider.get());
    }
}
