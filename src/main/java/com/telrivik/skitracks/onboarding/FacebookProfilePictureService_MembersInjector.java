/*
 * Writes the injected UserService into the service's package-private field.
 */
package com.telrivik.skitracks.onboarding;

public final class FacebookProfilePictureService_MembersInjector {

  public static void injectUserService(FacebookProfilePictureService instance, UserService userService) {
    instance.userService = userService;
  }
}
