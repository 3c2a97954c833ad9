package com.telrivik.skitracks.onboarding;

import c.MembersInjector;

public final class FacebookProfilePictureService_MembersInjector implements MembersInjector<FacebookProfilePictureService> {

  /**
   * Sets the package-private field directly, so the field cannot become private.
   */
  public static void injectUserService(FacebookProfilePictureService instance, UserService userService) {
    instance.userService = userService;
  }
}
