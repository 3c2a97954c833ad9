package com.telrivik.skitracks.di.providers;

import android.content.Context;

import com.telrivik.skitracks.CrashReporter;
import com.telrivik.skitracks.onboarding.UserService;

import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Despite its name, this produces the CrashReporter.
 */
public final class UserProfileFactory implements Factory<CrashReporter> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  private final Provider<UserService> userServiceProvider;

  public UserProfileFactory(AppModule module, Provider<Context> contextProvider, Provider<UserService> userServiceProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.userServiceProvider = userServiceProvider;
  }

  @Override
  public CrashReporter get() {
    return module.provideCrashReporter(contextProvider.get(), userServiceProvider.get());
  }

  public static UserProfileFactory create(AppModule module, Provider<Context> contextProvider, Provider<UserService> userServiceProvider) {
    return new UserProfileFactory(module, contextProvider, userServiceProvider);
  }
}
