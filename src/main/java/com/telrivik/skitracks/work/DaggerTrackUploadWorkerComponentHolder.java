/*
 * Injector for TrackUploadWorker. Builder requires the app component, and each inject call builds
 * new Parse collaborators and fetches the track storage from that component before setting all
 * four on the worker.
 */
package com.telrivik.skitracks.work;

import com.telrivik.skitracks.di.component.AppComponent;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;
import com.telrivik.skitracks.importexport.sync.TrackJsonMapper;
import com.telrivik.skitracks.importexport.sync.parse.CurrentUserProvider;
import com.telrivik.skitracks.importexport.sync.parse.ParseActivitySync;
import com.telrivik.skitracks.importexport.sync.parse.PhotoEncoder;
import com.telrivik.skitracks.importexport.sync.parse.mapper.ParseActivityMapper;

import dagger.internal.Preconditions;

/**
 * Hand-written Dagger-style component for TrackUploadWorker: the track storage comes from the app
 * component, the Parse collaborators are built per injection as the app component builds them.
 */
public final class DaggerTrackUploadWorkerComponentHolder implements TrackUploadWorker.TrackUploadWorkerInjector {
    private AppComponent appComponent;

    private DaggerTrackUploadWorkerComponentHolder(Builder builder) {
        this.appComponent = builder.appComponent;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builds the cloud repository from new JSON mapper, activity mapper, user provider and encoder
     * objects, none of which are shared with anything else.
     */
    private ParseActivitySync createParseActivitySync() {
        return new ParseActivitySync(new TrackJsonMapper(), new ParseActivityMapper(), new CurrentUserProvider(), new PhotoEncoder());
    }

    @Override
    public void inject(TrackUploadWorker worker) {
        worker.setCloudRepository(createParseActivitySync());
        // This mapper, and the user provider on the next line, are separate instances from the
        // ones inside the repository just created.
        worker.setParseMapper(new ParseActivityMapper());
        worker.setParseUserWrapper(new CurrentUserProvider());
        // The storage is set last. If the app component returns null, checkNotNull throws after
        // the three Parse setters have already run.
        worker.setLocalTrackStorage((LocalTrackStorage) Preconditions.checkNotNull(this.appComponent.getLocalTrackStorage(), "Cannot return null from a non-@Nullable component method"));
    }

    public static final class Builder {
        private AppComponent appComponent;

        private Builder() {
        }

        public Builder appComponent(AppComponent appComponent) {
            this.appComponent = (AppComponent) Preconditions.checkNotNull(appComponent);
            return this;
        }

        public TrackUploadWorker.TrackUploadWorkerInjector build() {
            // Possible only when appComponent was never called, since that setter throws on null.
            if (this.appComponent == null) {
                throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
            }
            return new DaggerTrackUploadWorkerComponentHolder(this);
        }
    }
}
