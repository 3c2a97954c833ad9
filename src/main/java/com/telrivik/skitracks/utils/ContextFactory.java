package com.telrivik.skitracks.utils;

import android.content.Context;

import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Dagger factory that builds a new UserAgentProvider from the injected context on every get.
 */
public final class ContextFactory implements Factory<UserAgentProvider> {
  private final Provider<Context> contextProvider;

  public ContextFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  public static ContextFactory create(Provider<Context> contextProvider) {
    return new ContextFactory(contextProvider);
  }

  @Override
  public UserAgentProvider get() {
    return new UserAgentProvider(contextProvider.get());
  }
}
