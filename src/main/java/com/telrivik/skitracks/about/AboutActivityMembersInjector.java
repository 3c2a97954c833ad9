/*
 * Sets the package-private onboardingState field of an AboutActivity.
 */
package com.telrivik.skitracks.about;

import com.telrivik.skitracks.onboarding.UserService;

public final class AboutActivityMembersInjector {

  public static void injectOnboardingState(AboutActivity instance, UserService onboardingState) {
    instance.onboardingState = onboardingState;
  }
}
