/*
 * Adapts AppModule.provideUserService to a Factory with no other dependencies. The module
 * constructs a ParseUserService on each call, so every get returns a new one.
 */
package com.telrivik.skitracks.di.providers;

import com.telrivik.skitracks.onboarding.UserService;

import dagger.internal.Factory;

/**
 * Produces the UserService.
 */
public final class UserServiceFactory implements Factory<UserService> {
  private final AppModule module;

  public UserServiceFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public UserService get() {
    return module.provideUserService();
  }

  public static UserServiceFactory create(AppModule module) {
    return new UserServiceFactory(module);
  }
}
