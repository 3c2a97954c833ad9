package com.telrivik.skitracks.onboarding;

import c.MembersInjector;

public final class UserOnboardingActivity_MembersInjector implements MembersInjector<UserOnboardingActivity> {

  /**
   * Writes the package-private userService field; it must stay package-visible.
   */
  public static void injectUserService(UserOnboardingActivity instance, UserService userService) {
    instance.userService = userService;
  }
}
