/*
 * Injects HistoryDisplayActivity with the LocalTrackStorage from an AppComponent. The Builder
 * requires the AppComponent, and build returns the component typed as the activity's Injector.
 * inject asks the AppComponent for the storage on every call and writes it to the activity's
 * trackStorage field through HistoryDisplayActivityMembersInjector.
 */
package com.telrivik.skitracks.ui.history;

import static dagger.internal.Preconditions.checkNotNull;

import com.telrivik.skitracks.di.component.AppComponent;

public final class DaggerHistoryDisplayComponent implements HistoryDisplayActivity.Injector {
    private AppComponent appComponent;

    private DaggerHistoryDisplayComponent(Builder builder) {
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    private void initialize(final Builder builder) {
        this.appComponent = builder.appComponent;
    }

    @Override
    public void inject(HistoryDisplayActivity arg0) {
        injectHistoryDisplayActivity(arg0);
    }

    private HistoryDisplayActivity injectHistoryDisplayActivity(HistoryDisplayActivity instance) {
        // A null storage from the AppComponent raises a NullPointerException with this message and
        // leaves the activity's field untouched.
        HistoryDisplayActivityMembersInjector.injectSyncManager(instance, checkNotNull(appComponent.getLocalTrackStorage(), "Cannot return null from a non-@Nullable component method"));
        return instance;
    }

    public static final class Builder {
        private AppComponent appComponent;

        private Builder() {
        }

        public HistoryDisplayActivity.Injector build() {
            // Building without setAppComponent throws IllegalStateException naming AppComponent; a
            // null argument to setAppComponent is rejected earlier.
            if (appComponent == null) {
                throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
            }
            return new DaggerHistoryDisplayComponent(this);
        }

        public Builder setAppComponent(AppComponent appComponent) {
            this.appComponent = checkNotNull(appComponent);
            return this;
        }
    }
}
