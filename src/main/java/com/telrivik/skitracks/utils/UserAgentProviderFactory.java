/*
 * The factory keeps no UserAgentProvider, so two get calls never return the same object.
 */
package com.telrivik.skitracks.utils;

import android.content.Context;

import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Dagger factory that builds a new UserAgentProvider from the injected context on every get.
 */
public final class UserAgentProviderFactory implements Factory<UserAgentProvider> {
  private final Provider<Context> contextProvider;

  public UserAgentProviderFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  /**
   * Static form of the constructor. The context provider is not read until get.
   */
  public static UserAgentProviderFactory create(Provider<Context> contextProvider) {
    return new UserAgentProviderFactory(contextProvider);
  }

  @Override
  public UserAgentProvider get() {
    return new UserAgentProvider(contextProvider.get());
  }
}
