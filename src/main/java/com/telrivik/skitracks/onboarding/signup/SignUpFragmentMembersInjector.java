/*
 * Assigns SignUpFragment's presenter field. injectMembers takes a new value from the Provider on
 * each call, while the static injectPresenter lets a component pass in a presenter it obtained
 * itself.
 */
package com.telrivik.skitracks.onboarding.signup;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SignUpFragmentMembersInjector implements MembersInjector<SignUpFragment> {
  private final Provider<SignUpPresenter> presenterProvider;

  public SignUpFragmentMembersInjector(Provider<SignUpPresenter> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  @Override
  public void injectMembers(SignUpFragment instance) {
    injectPresenter(instance, presenterProvider.get());
  }

  public static void injectPresenter(SignUpFragment instance, SignUpPresenter presenter) {
    instance.presenter = presenter;
  }

}
