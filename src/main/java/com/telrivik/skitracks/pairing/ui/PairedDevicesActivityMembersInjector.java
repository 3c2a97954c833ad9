/*
 * Sets PairedDevicesActivity's viewModelFactory field. injectMembers takes a new factory from the
 * Provider on each call. The static injectViewModelFactory lets a component hand in a factory it
 * built itself, as PairedDevicesComponent does.
 */
package com.telrivik.skitracks.pairing.ui;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PairedDevicesActivityMembersInjector implements MembersInjector<PairedDevicesActivity> {
  private final Provider<PairedDevicesViewModel.ViewModelFactory> viewModelFactoryProvider;

  public PairedDevicesActivityMembersInjector(
      Provider<PairedDevicesViewModel.ViewModelFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  @Override
  public void injectMembers(PairedDevicesActivity instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(PairedDevicesActivity instance,
      PairedDevicesViewModel.ViewModelFactory viewModelFactory) {
    // Assigned directly, so the activity's field must be visible within this package.
    instance.viewModelFactory = viewModelFactory;
  }

}
