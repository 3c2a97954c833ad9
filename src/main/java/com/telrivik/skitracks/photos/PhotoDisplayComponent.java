/*
 * Gives a PhotoDisplayFragment its LocalTrackStorage from an AppComponent, serving as that
 * fragment's PhotoDisplayCallback. Each onDisplayed call fetches the storage, rejects null and
 * hands it to PhotoDisplayFragmentInjector.injectTrackSource. The Builder needs a non-null
 * AppComponent before build. Injection therefore happens whenever the fragment reports
 * onDisplayed, not when this component is created.
 */
package com.telrivik.skitracks.photos;

import com.telrivik.skitracks.di.component.AppComponent;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;

import dagger.internal.Preconditions;

public final class PhotoDisplayComponent implements PhotoDisplayFragment.PhotoDisplayCallback {
  private AppComponent appComponent;

  public static Builder builder() {
    return new Builder();
  }

  private PhotoDisplayFragment injectPhotoDisplayFragment(PhotoDisplayFragment fragment) {
    LocalTrackStorage trackStorage = appComponent.getLocalTrackStorage();
    // A null storage fails here with this message rather than later inside the fragment.
    Preconditions.checkNotNull(trackStorage, "Cannot return null from a non-@Nullable component method");
    PhotoDisplayFragmentInjector.injectTrackSource(fragment, trackStorage);
    return fragment;
  }

  private PhotoDisplayComponent(Builder builder) {
    initialize(builder);
  }

  private void initialize(Builder builder) {
    appComponent = builder.appComponent;
  }

  @Override
  public void onDisplayed(PhotoDisplayFragment fragment) {
    // Each call fetches and assigns the storage again, so repeated calls are harmless
    // re-assignments.
    injectPhotoDisplayFragment(fragment);
  }

  public static final class Builder {
    private AppComponent appComponent;

    private Builder() {}

    /**
     * Returns only the callback interface; building with no AppComponent throws
     * IllegalStateException.
     */
    public PhotoDisplayFragment.PhotoDisplayCallback build() {
      if (appComponent == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }
      return new PhotoDisplayComponent(this);
    }

    public Builder appComponent(AppComponent appComponent) {
      // Rejects null when it is set, before build is reached.
      Preconditions.checkNotNull(appComponent);
      this.appComponent = appComponent;
      return this;
    }
  }
}
