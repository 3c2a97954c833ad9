/*
 * Builds a CrashReporter by resolving the context and the user service from their providers at get
 * time and passing them to AppModule.provideCrashReporter. That module method constructs a
 * reporter and calls init on every invocation, so each get yields a new, already initialised
 * reporter.
 */
package com.telrivik.skitracks.di.providers;

import android.content.Context;

import com.telrivik.skitracks.CrashReporter;
import com.telrivik.skitracks.onboarding.UserService;

import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Produces the CrashReporter.
 */
public final class CrashReporterFactory implements Factory<CrashReporter> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  private final Provider<UserService> userServiceProvider;

  public CrashReporterFactory(AppModule module, Provider<Context> contextProvider, Provider<UserService> userServiceProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.userServiceProvider = userServiceProvider;
  }

  @Override
  public CrashReporter get() {
    return module.provideCrashReporter(contextProvider.get(), userServiceProvider.get());
  }

  public static CrashReporterFactory create(AppModule module, Provider<Context> contextProvider, Provider<UserService> userServiceProvider) {
    return new CrashReporterFactory(module, contextProvider, userServiceProvider);
  }
}
