package com.telrivik.skitracks.onboarding.login;

import android.app.Activity;

import com.telrivik.skitracks.onboarding.OnboardingPresenter;
import com.telrivik.skitracks.onboarding.OnboardingView;
import com.telrivik.skitracks.onboarding.UserProfile;
import com.telrivik.skitracks.onboarding.UserService;
import com.telrivik.skitracks.onboarding.UserServiceException;

import java.util.Arrays;

/**
 * Checks the login form and logs in with e-mail and password or with Facebook; reset and sign-up
 * hand the typed details on to the other onboarding screens.
 */
public class LoginPresenter extends OnboardingPresenter {

    public interface LoginView {
        String getEmail();
        String getPassword();
        void showInvalidEmailError();
        void showPasswordTooShortError(int minimumCharacters);
        void showLoginError(UserServiceException exception);
        void showFacebookLoginError(UserServiceException exception);
        void showInvalidDetailsError();
        void setLoading(boolean loading);
    }

    private LoginView loginView;

    public LoginPresenter(UserService userService, OnboardingView view) {
        super(userService, view);
    }

    public void attach(LoginView loginView) {
        this.loginView = loginView;
    }

    public void login() {
        // Lowercased and trimmed as at sign-up, where the e-mail also became the username.
        String email = loginView.getEmail().toLowerCase().trim();
        String password = loginView.getPassword();

        if (isInvalidEmail(email)) {
            loginView.showInvalidEmailError();
        } else if (isInvalidPassword(password)) {
            loginView.showPasswordTooShortError(8);
        } else {
            loginView.setLoading(true);
            userService.logIn(email, password, new UserService.AuthCallback() {
                @Override
                public void onSuccess(UserProfile profile) {
                    // The form may have been left while the request was pending.
                    if (loginView != null) loginView.setLoading(false);
                    view.onLoginSucceeded(profile);
                }

                @Override
                public void onError(UserServiceException error) {
                    if (loginView == null) return;
                    loginView.setLoading(false);
                    // 101: no user with this e-mail and password
                    if (error.getErrorCode() == 101) {
                        loginView.showInvalidDetailsError();
                    } else {
                        loginView.showLoginError(error);
                    }
                }
            });
        }
    }

    public void loginWithFacebook(Activity activity) {
        loginView.setLoading(true);
        userService.logInWithFacebook(activity, Arrays.asList("public_profile", "email"), new UserService.AuthCallback() {
            @Override
            public void onSuccess(UserProfile profile) {
                if (loginView != null) loginView.setLoading(false);
                view.onFacebookLoginSucceeded(profile);
            }

            @Override
            public void onError(UserServiceException error) {
                // error is null when the user cancelled the Facebook dialog.
                if (loginView == null) return;
                loginView.setLoading(false);
                loginView.showFacebookLoginError(error);
            }
        });
    }

    public void reset() {
        view.showLoginHelp(loginView.getEmail());
    }

    public void signUp() {
        view.showSignUp(loginView.getEmail(), loginView.getPassword());
    }
}
