/*
 * Adapts OnboardingModule to a Factory. get reads the view stored in the module, so every call
 * yields the same instance for that module's lifetime.
 */
package com.telrivik.skitracks.di.providers;

import com.telrivik.skitracks.onboarding.OnboardingView;

import dagger.internal.Factory;

/**
 * Produces the OnboardingView.
 */
public final class OnboardingViewFactory implements Factory<OnboardingView> {
  private final OnboardingModule module;

  public OnboardingViewFactory(OnboardingModule module) {
    this.module = module;
  }

  @Override
  public OnboardingView get() {
    return module.provideOnboardingView();
  }

  public static OnboardingViewFactory create(OnboardingModule module) {
    return new OnboardingViewFactory(module);
  }
}
