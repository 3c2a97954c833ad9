/*
 * Builds an injector for ProfileFragment from an AppComponent. setApplicationComponent must be
 * called before build, which otherwise throws IllegalStateException. Each inject call pulls
 * LocalTrackStorage and RecordingController from the app component and writes them, together with
 * a new SchedulerProvider, into the fragment through ProfileFragmentMembersInjector.
 */
package com.telrivik.skitracks.profile;

import app.scheduling.SchedulerProvider;
import com.telrivik.skitracks.di.component.AppComponent;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;
import com.telrivik.skitracks.recording.RecordingController;

import dagger.internal.Preconditions;

// Injects the profile fragment's dependencies from the application component.
public final class ProfileComponent implements ProfileFragment.ProfileInjector {

    /**
     * Set once in initialize and read on every inject, so one component can inject several
     * fragments.
     */
    private AppComponent applicationComponent;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each null check fails before later fields are written; the SchedulerProvider is created anew
     * on each inject instead of coming from the app component.
     */
    private ProfileFragment injectProfileFragment(ProfileFragment fragment) {
        LocalTrackStorage localTrackStorage = applicationComponent.getLocalTrackStorage();
        Preconditions.checkNotNull(localTrackStorage, "Cannot return null from a non-@Nullable component method");
        ProfileFragmentMembersInjector.injectSyncManager(fragment, localTrackStorage);
        RecordingController recordingController = applicationComponent.getRecordingController();
        Preconditions.checkNotNull(recordingController, "Cannot return null from a non-@Nullable component method");
        ProfileFragmentMembersInjector.injectRecorder(fragment, recordingController);
        ProfileFragmentMembersInjector.injectEventBus(fragment, new SchedulerProvider());
        return fragment;
    }

    private ProfileComponent(Builder builder) {
        initialize(builder);
    }

    private void initialize(Builder builder) {
        applicationComponent = builder.applicationComponent;
    }

    @Override
    public void inject(ProfileFragment fragment) {
        injectProfileFragment(fragment);
    }

    public static final class Builder {

        private AppComponent applicationComponent;

        private Builder() {
            // empty
        }

        public ProfileFragment.ProfileInjector build() {
            if (applicationComponent == null) {
                throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
            }
            return new ProfileComponent(this);
        }

        /**
         * Rejects null at once, so build's own check only catches a builder whose setter was never
         * called.
         */
        public Builder setApplicationComponent(AppComponent component) {
            Preconditions.checkNotNull(component);
            applicationComponent = component;
            return this;
        }
    }
}
