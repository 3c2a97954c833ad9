/*
 * Callbacks the onboarding host implements for successful login, Facebook login and sign-up, and
 * for navigating to help, sign-up or back.
 */
package com.telrivik.skitracks.onboarding;

public interface OnboardingView {

    void onLoginSucceeded(UserProfile user);

    void onFacebookLoginSucceeded(UserProfile profile);

    void onSignUpSucceeded(UserProfile user);

    void navigateBack();

    void showLoginHelp(String email);

    void showSignUp(String email, String password);
}
