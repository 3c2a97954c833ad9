package com.telrivik.skitracks.di.providers;

import com.telrivik.skitracks.onboarding.UserService;

import dagger.internal.Factory;

/**
 * Despite its name, this produces the UserService.
 */
public final class OnboardingManagerFactory implements Factory<UserService> {
  private final AppModule module;

  public OnboardingManagerFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public UserService get() {
    return module.provideUserService();
  }

  public static OnboardingManagerFactory create(AppModule module) {
    return new OnboardingManagerFactory(module);
  }
}
