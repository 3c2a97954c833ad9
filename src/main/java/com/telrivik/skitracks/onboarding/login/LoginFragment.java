/*
 * Shows the email-and-password login screen and forwards every user action to a LoginPresenter.
 * The presenter calls back through the LoginView methods to read the typed values, show toasts and
 * toggle the loading state. Views are bound in onCreateView, the presenter is injected and
 * attached in onActivityCreated, and both are released in onDestroyView. Presenter callbacks that
 * touch views therefore only work between bind and unbind. All toasts go through one field so the
 * latest can be cancelled when the view goes away.
 */
package com.telrivik.skitracks.onboarding.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.telrivik.skitracks.R;
import com.telrivik.skitracks.di.ComponentProvider;
import com.telrivik.skitracks.di.component.OnboardingComponent;
import com.telrivik.skitracks.onboarding.UserServiceException;
import com.telrivik.skitracks.utils.TextUtils;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class LoginFragment extends Fragment
        implements LoginPresenter.LoginView {

    /**
     * Filled by the activity's OnboardingComponent in inject(), so it is null until
     * onActivityCreated has run.
     */
    LoginPresenter presenter;

    /**
     * Set by ButterKnife.bind in onCreateView and reset to null on unbind; every view field below
     * has the same lifetime.
     */
    @BindView(R.id.et_lf_email_layout) TextInputLayout emailLayout;
    @BindView(R.id.et_lf_email) TextInputEditText email;
    @BindView(R.id.et_lf_password_layout) TextInputLayout passwordLayout;
    @BindView(R.id.et_lf_password) TextInputEditText password;
    @BindView(R.id.btn_facebook_login) Button facebook;
    @BindView(R.id.btn_lf_login) Button login;
    @BindView(R.id.btn_lf_sign_up) Button signup;
    @BindView(R.id.btn_lf_reset) Button reset;
    @BindView(R.id.pb_lf_progress) ProgressBar progress;

    private Unbinder binding;

    private Toast toast;

    /**
     * These getters return the bound views, or null once onDestroyView has unbound them.
     */
    public View getEmailLayout() {
        return emailLayout;
    }

    public View getPasswordLayout() {
        return passwordLayout;
    }

    public View getResetButton() {
        return reset;
    }

    public View getSignUpButton() {
        return signup;
    }

    /**
     * Shows nothing while isDetached() is true. Only the newest toast is kept in the field, so
     * onDestroyView cancels that one and any earlier toast runs its course.
     */
    private void showToast(String message) {
        if (!isDetached()) {
            toast = Toast.makeText(getContext(), message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private OnboardingComponent getComponent() {
        // Assumes the host activity implements ComponentProvider and supplies an
        // OnboardingComponent; any other host fails here with a ClassCastException.
        return ((ComponentProvider<OnboardingComponent>) getActivity()).component();
    }

    /**
     * Order matters: the component must fill presenter before attach is called on it, or the call
     * hits a null field.
     */
    private void inject() {
        getComponent().injectLoginFragment(this);
        presenter.attach(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        inject();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.frag_login, container, false);
        binding = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound view fields; they stay null until onCreateView binds them again, so the
        // presenter is detached in that gap.
        binding.unbind();
        presenter.attach(null);
        // Cancels only the most recent toast, so a long message does not stay on screen after the
        // view is gone.
        if (toast != null) toast.cancel();
    }

    @Override
    public String getEmail() {
        // Handed to the presenter normalized and untrimmed, unlike the trimmed raw email on the
        // help screen.
        return TextUtils.normalize(email.getText().toString());
    }

    @Override
    public void showInvalidEmailError() {
        showToast(getString(R.string.invalid_email_message));
    }

    @Override
    public String getPassword() {
        // Normalized the same way as getEmail, with no trimming.
        return TextUtils.normalize(password.getText().toString());
    }

    @OnClick(R.id.btn_facebook_login)
    public void facebookLoginClicked() {
        // Hands the host activity to the presenter for the Facebook flow.
        presenter.loginWithFacebook(getActivity());
    }

    @OnClick(R.id.btn_lf_login)
    public void loginClicked() {
        presenter.login();
    }

    @OnClick(R.id.btn_lf_reset)
    public void resetClicked() {
        presenter.reset();
    }

    @OnClick(R.id.btn_lf_sign_up)
    public void signUpClicked() {
        presenter.signUp();
    }

    @Override
    public void showLoginError(UserServiceException exception) {
        // The login_failed string is a format whose placeholder is filled with the exception
        // message.
        showToast(String.format(getString(R.string.login_failed),
                exception.getMessage()));
    }

    @Override
    public void showPasswordTooShortError(int minimumCharacters) {
        showToast(String.format(
                getString(R.string.password_min_length),
                minimumCharacters)
        );
    }

    @Override
    public void showFacebookLoginError(UserServiceException exception) {
        // With no exception there is no message to insert, so the newline-and-first-argument
        // placeholder is cut out of the format instead of being filled. If the string lacks that
        // exact sequence, it is shown unchanged.
        if (exception != null) {
            showToast(String.format(getString(R.string.facebook_login_failed),
                    exception.getMessage()));
        } else {
            showToast(getString(R.string.facebook_login_failed)
                    .replace("\n%1$s", ""));
        }
    }

    @Override
    public void showInvalidDetailsError() {
        showToast(getString(R.string.invalid_details_message));
    }

    @Override
    public void setLoading(boolean loading) {
        // Locks every input and button while a request runs and shows the spinner. GONE rather
        // than INVISIBLE frees the spinner's space when idle.
        email.setEnabled(!loading);
        password.setEnabled(!loading);
        facebook.setEnabled(!loading);
        login.setEnabled(!loading);
        signup.setEnabled(!loading);
        reset.setEnabled(!loading);
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
