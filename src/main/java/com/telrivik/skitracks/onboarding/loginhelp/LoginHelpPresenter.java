package com.telrivik.skitracks.onboarding.loginhelp;

import com.telrivik.skitracks.onboarding.OnboardingPresenter;
import com.telrivik.skitracks.onboarding.OnboardingView;
import com.telrivik.skitracks.onboarding.UserService;
import com.telrivik.skitracks.onboarding.UserServiceException;

/**
 * Requests a password reset e-mail; once it is sent, the next submit goes back to the login form.
 */
public class LoginHelpPresenter extends OnboardingPresenter {

    public interface LoginHelpView {
        String getEmail();
        void showInvalidEmailError();
        void showResetInstructions();
        void showResetError(UserServiceException exception);
        void setLoading(boolean loading);
    }

    private LoginHelpView helpView;
    private boolean resetSent;

    public LoginHelpPresenter(UserService userService, OnboardingView view) {
        super(userService, view);
    }

    public void attach(LoginHelpView helpView) {
        this.helpView = helpView;
    }

    public void submit() {
        if (resetSent) {
            view.navigateBack();
            return;
        }
        String email = helpView.getEmail().toLowerCase();
        if (isInvalidEmail(email)) {
            helpView.showInvalidEmailError();
            return;
        }
        helpView.setLoading(true);
        userService.requestPasswordReset(email, new UserService.PasswordResetCallback() {
            @Override
            public void onError(UserServiceException exception) {
                // The screen may have been left while the request was pending.
                if (helpView == null) return;
                helpView.setLoading(false);
                // A null exception means the reset e-mail was sent.
                if (exception == null) {
                    resetSent = true;
                    helpView.showResetInstructions();
                } else {
                    helpView.showResetError(exception);
                }
            }
        });
    }
}
