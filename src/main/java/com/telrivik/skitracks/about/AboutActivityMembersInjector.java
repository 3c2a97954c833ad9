package com.telrivik.skitracks.about;

import c.b_2;

import com.telrivik.skitracks.onboarding.UserService;

public final class AboutActivityMembersInjector implements b_2<AboutActivity> {

  /**
   * Sets the package-visible field directly; it must run before anything reads onboardingState.
   */
  public static void injectOnboardingState(AboutActivity instance, UserService onboardingState) {
    instance.onboardingState = onboardingState;
  }
}
