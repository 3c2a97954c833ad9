/*
 * Field injection for LoginFragment: one static setter that the injection code calls on an
 * existing fragment instance.
 */
package com.telrivik.skitracks.onboarding.login;

/**
 * Sets the presenter field of LoginFragment; the field must stay non-private for this.
 */
public final class LoginFragmentMembersInjector {

  public static void injectPresenter(LoginFragment instance, LoginPresenter presenter) {
    instance.presenter = presenter;
  }
}
