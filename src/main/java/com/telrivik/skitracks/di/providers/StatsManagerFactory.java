package com.telrivik.skitracks.di.providers;

import com.telrivik.skitracks.pairing.PairedDeviceStore;

import dagger.internal.Factory;

/**
 * Despite its name, this produces the PairedDeviceStore.
 */
public final class StatsManagerFactory implements Factory<PairedDeviceStore> {
  private final AppModule module;

  public StatsManagerFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public PairedDeviceStore get() {
    return module.providePairedDeviceStore();
  }

  public static StatsManagerFactory create(AppModule module) {
    return new StatsManagerFactory(module);
  }
}
