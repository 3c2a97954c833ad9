package com.telrivik.skitracks.di.providers;

import com.telrivik.skitracks.onboarding.OnboardingView;

import dagger.internal.Factory;

/**
 * Despite its name, this produces the OnboardingView.
 */
public final class OnboardingManagerProvider implements Factory<OnboardingView> {
  private final OnboardingModule module;

  public OnboardingManagerProvider(OnboardingModule module) {
    this.module = module;
  }

  @Override
  public OnboardingView get() {
    return module.provideOnboardingView();
  }

  public static OnboardingManagerProvider create(OnboardingModule module) {
    return new OnboardingManagerProvider(module);
  }
}
