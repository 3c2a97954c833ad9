/*
 * Builds the track picker's dependencies by hand from an AppComponent and writes them into a
 * TrackPickerFragment's fields. The Builder must receive an AppComponent before build() will
 * return a component. On each inject() call, the component fetches storage, the user service and a
 * context from the AppComponent. It then wraps the storage in a new presenter and the context in a
 * new WorkScheduler, and passes each to the members injector.
 */
package com.telrivik.skitracks.history.tracklist;

import android.content.Context;

import dagger.internal.Preconditions;

import com.telrivik.skitracks.di.component.AppComponent;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;
import com.telrivik.skitracks.onboarding.UserService;
import com.telrivik.skitracks.work.WorkScheduler;

public final class TrackPickerComponent implements TrackPickerFragment.TrackPickerComponent {
    private AppComponent appComponent;

    private TrackPickerComponent(Builder builder) {
        this.initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    private void initialize(Builder builder) {
        this.appComponent = builder.appComponent;
    }

    private TrackPickerPresenter createPresenter() {
        // A fresh presenter is made on every injection; a null storage from the app component
        // fails at once with a NullPointerException carrying this message.
        return new TrackPickerPresenter((LocalTrackStorage)Preconditions.checkNotNull(this.appComponent.getLocalTrackStorage(), "Cannot return null from a non-@Nullable component method"));
    }

    private WorkScheduler createWorkScheduler() {
        return new WorkScheduler((Context)Preconditions.checkNotNull(this.appComponent.getContext(), "Cannot return null from a non-@Nullable component method"));
    }

    @Override
    public void inject(TrackPickerFragment fragment) {
        this.injectMembers(fragment);
    }

    /**
     * Storage is fetched from the app component twice, once for the fragment's own field and once
     * inside createPresenter, and the four fields are set in this fixed order.
     */
    private TrackPickerFragment injectMembers(TrackPickerFragment instance) {
        TrackPickerFragment_MembersInjector.injectOnboarding(instance, (UserService)Preconditions.checkNotNull(this.appComponent.getUserService(), "Cannot return null from a non-@Nullable component method"));
        TrackPickerFragment_MembersInjector.injectSyncManager(instance, (LocalTrackStorage)Preconditions.checkNotNull(this.appComponent.getLocalTrackStorage(), "Cannot return null from a non-@Nullable component method"));
        TrackPickerFragment_MembersInjector.injectPresenter(instance, this.createPresenter());
        TrackPickerFragment_MembersInjector.injectWorkScheduler(instance, this.createWorkScheduler());
        return instance;
    }

    public static final class Builder {
        private AppComponent appComponent;

        private Builder() {
        }

        public Builder appComponent(AppComponent appComponent) {
            this.appComponent = (AppComponent) Preconditions.checkNotNull(appComponent);
            return this;
        }

        public TrackPickerFragment.TrackPickerComponent build() {
            // Building without first calling appComponent() throws IllegalStateException instead
            // of returning a component whose lookups would fail later.
            if (this.appComponent == null) {
                throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
            } else {
                return new TrackPickerComponent(this);
            }
        }
    }
}
