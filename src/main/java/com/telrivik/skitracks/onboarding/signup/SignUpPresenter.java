/*
 * Validates the sign-up form and, if every check passes, registers the user through UserService.
 * submitSignUp reads four values from the attached SignUpView and stops at the first failing
 * check, in the order email, password, confirmation, name, showing one message. Otherwise it sets
 * loading and calls userService.signUp. The asynchronous callback reports errors to the form or
 * forwards the new profile to the OnboardingView. attachView must be called before submitSignUp,
 * and passing null detaches the form.
 */
package com.telrivik.skitracks.onboarding.signup;

import com.telrivik.skitracks.onboarding.OnboardingPresenter;
import com.telrivik.skitracks.onboarding.OnboardingView;
import com.telrivik.skitracks.onboarding.UserProfile;
import com.telrivik.skitracks.onboarding.UserService;
import com.telrivik.skitracks.onboarding.UserServiceException;

public class SignUpPresenter extends OnboardingPresenter {

    /**
     * getEmail, getPassword, clearErrors, showError and setLoading used below are not declared
     * here, so they come from FormView.
     */
    public interface SignUpView extends FormView{
        void showSignUpError(UserServiceException e);
        void showInvalidNameError();
        void showPasswordMismatchError();
        String getName();
        String getPasswordConfirmation();
        void showEmailTakenError();
    }

    /**
     * Null before attachView and after the fragment detaches in onDestroyView, which is why the
     * callbacks check it.
     */
    private SignUpView signUpView;

    public SignUpPresenter(UserService userService, OnboardingView view) {
        super(userService, view);
    }

    private boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public void attachView(SignUpView signUpView) {
        this.signUpView = signUpView;
    }

    public void submitSignUp(){
        String email = signUpView.getEmail().toLowerCase().trim();
        String password = signUpView.getPassword();
        String confirm = signUpView.getPasswordConfirmation();
        String name = signUpView.getName();

        if (isInvalidEmail(email)){
            signUpView.clearErrors();
        } else if (isInvalidPassword(password)){
            // The 8 only fills the message text; the actual length rule is applied inside
            // isInvalidPassword.
            signUpView.showError(8);
        } else if (passwordsDiffer(password, confirm)) {
            signUpView.showPasswordMismatchError();
        } else if (isNullOrEmpty(name)){
            signUpView.showInvalidNameError();
        } else { //all validation has passed

            // Loading is set before the request so the form is locked while it is pending; both
            // callbacks clear it if a form is still attached.
            signUpView.setLoading(true);

            userService.signUp(email, password, name, new UserService.AuthCallback() {
                @Override
                public void onError(UserServiceException error) {
                    // The form may have been left while the request was pending.
                    if (signUpView == null) return;
                    signUpView.setLoading(false);

                    // 203: the e-mail address is already in use
                    if (error.getErrorCode() == 203){
                        signUpView.showEmailTakenError();
                    } else {
                        signUpView.showSignUpError(error);
                    }
                }

                @Override
                public void onSuccess(UserProfile userProfile) {
                    if (signUpView != null) signUpView.setLoading(false);
                    // This call is outside the null check, so the onboarding flow still receives
                    // the profile after the form has been left.
                    view.onSignUpSucceeded(userProfile);
                }
            });
        }

    }

    private boolean passwordsDiffer(String password, String confirm) {
        // An exact, case-sensitive comparison: "Secret1" and "secret1" count as different.
        return !password.equals(confirm);
    }
}
