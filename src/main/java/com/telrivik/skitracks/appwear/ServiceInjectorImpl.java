/*
 * Injects SkiTracksWearableListenerService. A Builder takes an AppComponent, build() creates the
 * injector, and inject() copies the component's recording controller into the service through
 * ServiceMembersInjector. The component must be set before build() is called, or it throws
 * IllegalStateException.
 */
package com.telrivik.skitracks.appwear;

import dagger.internal.Preconditions;

import com.telrivik.skitracks.di.component.AppComponent;

public final class ServiceInjectorImpl implements SkiTracksWearableListenerService.ServiceInjector {
  private AppComponent appComponent;

  private ServiceInjectorImpl(Builder builder) {

    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private SkiTracksWearableListenerService injectMembers(SkiTracksWearableListenerService instance) {
    // The controller is fetched from the component on every inject call, and a null result throws
    // rather than leaving the service field null.
    ServiceMembersInjector.injectRecordingController(instance, Preconditions.checkNotNull(appComponent.getRecordingController(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  private void initialize(final Builder builder) {

    this.appComponent = builder.appComponent;
  }

  @Override
  public void inject(SkiTracksWearableListenerService service) {
    injectMembers(service);
  }

  public static final class Builder {
    private AppComponent appComponent;

    private Builder() {
    }

    public SkiTracksWearableListenerService.ServiceInjector build() {
      if (appComponent == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }
      return new ServiceInjectorImpl(this);
    }

    public Builder setAppComponent(AppComponent appComponent) {
      this.appComponent = Preconditions.checkNotNull(appComponent);
      return this;
    }
  }
}
