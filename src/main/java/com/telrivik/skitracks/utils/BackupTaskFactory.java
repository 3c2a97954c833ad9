package com.telrivik.skitracks.utils;

import android.content.Context;

import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;

/**
 * Provider-based factory that creates a new TrackNamer on each get(), taking the context and
 * storage from their providers at that moment.
 */
public final class BackupTaskFactory implements c.c.b_2<TrackNamer> {
    private final e.a.a_2<Context> contextProvider;
    private final e.a.a_2<LocalTrackStorage> syncManagerProvider;

    public BackupTaskFactory(e.a.a_2<Context> contextProvider, e.a.a_2<LocalTrackStorage> syncManagerProvider) {
        this.contextProvider = contextProvider;
        this.syncManagerProvider = syncManagerProvider;
    }

    public static BackupTaskFactory create(e.a.a_2<Context> contextProvider, e.a.a_2<LocalTrackStorage> syncManagerProvider) {
        return new BackupTaskFactory(contextProvider, syncManagerProvider);
    }

    @Override
    public TrackNamer get() {
        return new TrackNamer(contextProvider.get(), syncManagerProvider.get());
    }
}
