/*
 * Holds the view passed to its constructor and returns that same object on every call, so all
 * onboarding bindings share one view.
 */
package com.telrivik.skitracks.di.providers;

import com.telrivik.skitracks.onboarding.OnboardingView;

/**
 * Bindings of the onboarding screens: the hosting activity is the OnboardingView.
 */
public class OnboardingModule {
  private final OnboardingView view;

  public OnboardingModule(OnboardingView view) {
    this.view = view;
  }

  OnboardingView provideOnboardingView() {
    return view;
  }
}
