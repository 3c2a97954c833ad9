/*
 * Injects an AnalysisSectionDisplayActivity with the LocalTrackStorage taken from an AppComponent.
 * The AppComponent must be set on the Builder before build, which returns the component typed as
 * the activity's ReadyListener. Each onReady call then asks the AppComponent for the storage again
 * and writes it to the activity's trackStorage field through the members injector.
 */
package com.telrivik.skitracks.ui.analysis.sections;

import static dagger.internal.Preconditions.checkNotNull;

import com.telrivik.skitracks.di.component.AppComponent;

public final class DaggerAnalysisSectionDisplayComponent implements AnalysisSectionDisplayActivity.ReadyListener {
    private AppComponent appComponent;

    private DaggerAnalysisSectionDisplayComponent(Builder builder) {
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    private void initialize(final Builder builder) {
        this.appComponent = builder.appComponent;
    }

    @Override
    public void onReady(AnalysisSectionDisplayActivity activity) {
        injectAnalysisSectionDisplayActivity(activity);
    }

    private AnalysisSectionDisplayActivity injectAnalysisSectionDisplayActivity(
            AnalysisSectionDisplayActivity instance) {
        // checkNotNull throws a NullPointerException if the AppComponent returns a null storage,
        // and the activity's field is then not written.
        AnalysisSectionDisplayActivityMembersInjector.injectSyncManager(instance, checkNotNull(appComponent.getLocalTrackStorage(), "Cannot return null from a non-@Nullable component method"));
        return instance;
    }

    public static final class Builder {
        private AppComponent appComponent;

        private Builder() {
        }

        public AnalysisSectionDisplayActivity.ReadyListener build() {
            // Calling build without setAppComponent throws IllegalStateException. setAppComponent
            // already rejects null, so a missing or null dependency fails before any injection.
            if (appComponent == null) {
                throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
            }
            return new DaggerAnalysisSectionDisplayComponent(this);
        }

        public Builder setAppComponent(AppComponent appComponent) {
            this.appComponent = checkNotNull(appComponent);
            return this;
        }
    }
}
