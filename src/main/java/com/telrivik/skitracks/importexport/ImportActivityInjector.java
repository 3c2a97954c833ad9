/*
 * Fills an ImportActivity's two dependencies from an AppComponent. The Builder captures the
 * component and build() refuses to proceed without it. inject() takes a LocalTrackStorage from the
 * component and also builds a TrackReprocessor from it plus a TrackUpdater, storing both on the
 * activity through ImportActivityMembersInjector.
 */
package com.telrivik.skitracks.importexport;

import com.telrivik.skitracks.analysis.TrackReprocessor;
import com.telrivik.skitracks.di.component.AppComponent;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;
import com.telrivik.skitracks.recording.TrackUpdater;

import dagger.internal.Preconditions;

public final class ImportActivityInjector implements ImportActivity.Injector {
  private AppComponent module;

  private ImportActivityInjector(Builder builder) {
    this.initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {
    this.module = builder.module;
  }

  @Override
  public void inject(ImportActivity activity) {
    this.injectActivity(activity);
  }

  /**
   * Each call constructs a new TrackReprocessor; whether its LocalTrackStorage is the same object
   * handed to the activity depends on how the component provides it.
   */
  private TrackReprocessor createSyncCoordinator() {
    LocalTrackStorage syncRepository = this.module.getLocalTrackStorage();
    // Throws a NullPointerException at once if the component returns null, instead of passing null
    // on.
    Preconditions.checkNotNull(syncRepository, "Cannot return null from a non-@Nullable component method");
    TrackUpdater recordingController = this.module.getTrackUpdater();
    Preconditions.checkNotNull(recordingController, "Cannot return null from a non-@Nullable component method");
    return new TrackReprocessor(syncRepository, recordingController);
  }

  private ImportActivity injectActivity(ImportActivity instance) {
    LocalTrackStorage syncRepository = this.module.getLocalTrackStorage();
    Preconditions.checkNotNull(syncRepository, "Cannot return null from a non-@Nullable component method");
    ImportActivityMembersInjector.injectSyncManager(instance, syncRepository);
    ImportActivityMembersInjector.injectSyncCoordinator(instance, this.createSyncCoordinator());
    return instance;
  }

  public static final class Builder {
    private AppComponent module;

    private Builder() {
    }

    public ImportActivity.Injector build() {
      // setModule must be called before build(), otherwise this throws IllegalStateException
      // naming AppComponent.
      if (this.module == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      } else {
        return new ImportActivityInjector(this);
      }
    }

    public Builder setModule(final AppComponent module) {
      // A null component is rejected here, before build() is reached.
      this.module = Preconditions.checkNotNull(module);
      return this;
    }
  }
}
