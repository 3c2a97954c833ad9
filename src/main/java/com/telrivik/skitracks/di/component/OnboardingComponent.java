/*
 * Declares presenter injection for the login, sign-up and login-help fragments; the implementation
 * builds each presenter from the app's UserService and an onboarding view.
 */
package com.telrivik.skitracks.di.component;

import com.telrivik.skitracks.onboarding.login.LoginFragment;
import com.telrivik.skitracks.onboarding.loginhelp.LoginHelpFragment;
import com.telrivik.skitracks.onboarding.signup.SignUpFragment;

public interface OnboardingComponent {

    void injectLoginFragment(LoginFragment fragment);
    void injectSignUpFragment(SignUpFragment fragment);
    void injectLoginHelpFragment(LoginHelpFragment fragment);
}
