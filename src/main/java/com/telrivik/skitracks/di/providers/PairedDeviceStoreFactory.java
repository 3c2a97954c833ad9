/*
 * Adapts AppModule's paired-store accessor to a Factory with no dependencies. Each get asks the
 * module, which delegates to PairedDeviceStore.getInstance.
 */
package com.telrivik.skitracks.di.providers;

import com.telrivik.skitracks.pairing.PairedDeviceStore;

import dagger.internal.Factory;

/**
 * Produces the PairedDeviceStore.
 */
public final class PairedDeviceStoreFactory implements Factory<PairedDeviceStore> {
  private final AppModule module;

  public PairedDeviceStoreFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public PairedDeviceStore get() {
    return module.providePairedDeviceStore();
  }

  public static PairedDeviceStoreFactory create(AppModule module) {
    return new PairedDeviceStoreFactory(module);
  }
}
