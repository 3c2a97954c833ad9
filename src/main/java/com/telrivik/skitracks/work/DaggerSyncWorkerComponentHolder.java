/*
 * Injector for SyncWorker, built through its Builder. The app component must be supplied before
 * build, and inject reads the SyncPlanner from it on each call and hands it to the worker.
 */
package com.telrivik.skitracks.work;

import com.telrivik.skitracks.di.component.AppComponent;
import com.telrivik.skitracks.importexport.sync.SyncPlanner;

import dagger.internal.Preconditions;

/**
 * Hand-written Dagger-style component for SyncWorker: WorkManager creates the worker itself, so
 * its SyncPlanner is taken from the app component when the work runs.
 */
public final class DaggerSyncWorkerComponentHolder implements SyncWorker.SyncWorkerInjector {
    private AppComponent appComponent;

    private DaggerSyncWorkerComponentHolder(Builder builder) {
        this.appComponent = builder.appComponent;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void inject(SyncWorker worker) {
        // If the app component returns null, checkNotNull throws a NullPointerException with this
        // message, so the worker is never given a null planner.
        worker.setActivitySync((SyncPlanner) Preconditions.checkNotNull(this.appComponent.getSyncPlanner(), "Cannot return null from a non-@Nullable component method"));
    }

    public static final class Builder {
        private AppComponent appComponent;

        private Builder() {
        }

        public Builder appComponent(AppComponent appComponent) {
            this.appComponent = (AppComponent) Preconditions.checkNotNull(appComponent);
            return this;
        }

        public SyncWorker.SyncWorkerInjector build() {
            // Reached only when appComponent was never called, because that setter already rejects
            // null.
            if (this.appComponent == null) {
                throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
            }
            return new DaggerSyncWorkerComponentHolder(this);
        }
    }
}
