/*
 * Injects PhotoActivity's track storage from an AppComponent. The Builder must be given an
 * AppComponent before build. Each inject call then fetches LocalTrackStorage from it, rejects a
 * null result and passes the storage to PhotoActivityInjector.injectTrackSource. Nothing is cached
 * here, so each activity gets whatever instance the AppComponent returns at that moment.
 */
package com.telrivik.skitracks.photos;

import com.telrivik.skitracks.di.component.AppComponent;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;

import dagger.internal.Preconditions;

public final class PhotoActivityComponent implements PhotoActivity.Injector {
  private AppComponent appComponent;

  public static Builder builder() {
    return new Builder();
  }

  private PhotoActivity injectPhotoActivity(PhotoActivity activity) {
    LocalTrackStorage trackStorage = appComponent.getLocalTrackStorage();
    // A null storage fails here with this message, at injection time rather than at first use in
    // showPhotos.
    Preconditions.checkNotNull(trackStorage, "Cannot return null from a non-@Nullable component method");
    PhotoActivityInjector.injectTrackSource(activity, trackStorage);
    return activity;
  }

  private PhotoActivityComponent(Builder builder) {
    initialize(builder);
  }

  private void initialize(Builder builder) {
    appComponent = builder.appComponent;
  }

  @Override
  public void inject(PhotoActivity activity) {
    injectPhotoActivity(activity);
  }

  public static final class Builder {
    private AppComponent appComponent;

    private Builder() {}

    /**
     * Typed as PhotoActivity.Injector so callers see only inject; building with no AppComponent
     * throws IllegalStateException.
     */
    public PhotoActivity.Injector build() {
      if (appComponent == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }
      return new PhotoActivityComponent(this);
    }

    public Builder appComponent(AppComponent component) {
      // Rejects null when it is set, before build is reached.
      Preconditions.checkNotNull(component);
      appComponent = component;
      return this;
    }
  }
}
