/*
 * Field injection for LoginHelpFragment, done by one static setter that writes the presenter
 * straight into the fragment.
 */
package com.telrivik.skitracks.onboarding.loginhelp;

/**
 * Sets the presenter field of LoginHelpFragment; the field must stay non-private for this.
 */
public final class LoginHelpFragmentMembersInjector {

  public static void injectPresenter(LoginHelpFragment instance, LoginHelpPresenter presenter) {
    instance.presenter = presenter;
  }
}
