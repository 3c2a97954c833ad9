/*
 * Implements PairedDevicesActivity.Injector on top of an AppComponent, which the Builder requires
 * before build. Each inject call builds a new PairedDevicesViewModel.ViewModelFactory from the
 * app's UserService and PairedDeviceStore and writes it into the activity. Nothing is cached, so
 * two inject calls produce two separate factories.
 */
package com.telrivik.skitracks.pairing.ui;

import com.telrivik.skitracks.di.component.AppComponent;
import com.telrivik.skitracks.onboarding.UserService;
import com.telrivik.skitracks.pairing.PairedDeviceStore;

import dagger.internal.Preconditions;

public final class PairedDevicesComponent implements PairedDevicesActivity.Injector {
  private AppComponent appComponent;

  public static Builder builder() {
    return new Builder();
  }

  private PairedDevicesViewModel.ViewModelFactory getViewModelFactory() {
    UserService userService = appComponent.getUserService();
    // A null service fails here with a NullPointerException carrying this message, rather than
    // later inside the view model.
    Preconditions.checkNotNull(userService, "Cannot return null from a non-@Nullable component method");
    PairedDeviceStore pairedDeviceStore = appComponent.getPairedDeviceStore();
    Preconditions.checkNotNull(pairedDeviceStore, "Cannot return null from a non-@Nullable component method");
    return new PairedDevicesViewModel.ViewModelFactory(userService, pairedDeviceStore);
  }

  private PairedDevicesComponent(Builder builder) {
    initialize(builder);
  }

  private void initialize(Builder builder) {
    appComponent = builder.appComponent;
  }

  @Override
  public void inject(PairedDevicesActivity activity) {
    injectPairedDevicesActivity(activity);
  }

  private PairedDevicesActivity injectPairedDevicesActivity(PairedDevicesActivity activity) {
    PairedDevicesActivityMembersInjector.injectViewModelFactory(activity, getViewModelFactory());
    return activity;
  }

  public static final class Builder {
    private AppComponent appComponent;

    private Builder() {}

    /**
     * Returns the Injector interface so callers never see the concrete component; building with no
     * AppComponent throws IllegalStateException.
     */
    public PairedDevicesActivity.Injector build() {
      if (appComponent == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }
      return new PairedDevicesComponent(this);
    }

    public Builder appComponent(AppComponent appComponent) {
      // Rejects null when it is set, so the mistake shows up at this call rather than at build.
      Preconditions.checkNotNull(appComponent);
      this.appComponent = appComponent;
      return this;
    }
  }
}
