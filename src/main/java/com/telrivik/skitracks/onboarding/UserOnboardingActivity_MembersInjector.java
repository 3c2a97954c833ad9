/*
 * Writes the injected UserService into the activity's package-private field.
 */
package com.telrivik.skitracks.onboarding;

public final class UserOnboardingActivity_MembersInjector {

  public static void injectUserService(UserOnboardingActivity instance, UserService userService) {
    instance.userService = userService;
  }
}
