/*
 * Abstract base for onboarding presenters that keeps the UserService and OnboardingView given at
 * construction and shares email and password checks with subclasses.
 */
package com.telrivik.skitracks.onboarding;

public abstract class OnboardingPresenter {

    protected final UserService userService;
    protected final OnboardingView view;

    public OnboardingPresenter(UserService userService, OnboardingView view) {
        this.userService = userService;
        this.view = view;
    }

    /**
     * True when EmailValidator rejects the email, e.g. null, empty, or "a@b@c".
     */
    protected boolean isInvalidEmail(String email) {
        return !EmailValidator.isValidEmail(email);
    }

    protected boolean isInvalidPassword(String password) {
        // A password needs at least 8 characters, so "1234567" (7) is invalid and null is invalid.
        return password == null || password.length() < 8;
    }

    /**
     * Form screens expose their field values and show errors or a loading state through this.
     */
    public interface FormView {
        String getEmail();

        String getPassword();

        void showError(int message);

        void clearErrors();

        void setLoading(boolean isLoading);
    }
}
