/*
 * Supplies a SettingsManager built from the injected Context. Each get call reads the Context
 * provider again and returns a new instance, with no caching here.
 */
package com.telrivik.skitracks.settings;

import android.content.Context;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class SettingsProviderFactory implements Factory<SettingsManager> {
  private final Provider<Context> contextProvider;

  public SettingsProviderFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SettingsManager get() {
    return new SettingsManager(contextProvider.get());
  }

  public static SettingsProviderFactory create(Provider<Context> contextProvider) {
    return new SettingsProviderFactory(contextProvider);
  }
}
