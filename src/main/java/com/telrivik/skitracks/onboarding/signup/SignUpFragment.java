/*
 * Shows the sign-up form and hands validation and submission to SignUpPresenter. The presenter
 * reads the field values back through the getters here and reports each outcome through the show
 * methods, which display long Toasts. Views are bound in onCreateView, and the presenter is
 * injected from the host activity's OnboardingComponent and attached in onActivityCreated. It is
 * detached in onDestroyView, so later service callbacks skip this form. setLoading locks the
 * inputs and shows the progress bar while a request is pending.
 */
package com.telrivik.skitracks.onboarding.signup;

import android.os.Bundle;
import android.os.Handler;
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

public class SignUpFragment extends Fragment implements SignUpPresenter.SignUpView {

    /**
     * Argument keys that newInstance writes and that only onCreateView reads back to prefill the
     * form.
     */
    private static final String EMAIL_KEY = "com.telrivik.skitracks.signupfrag.EMAIL_KEY";
    private static final String PASSWORD_KEY = "com.telrivik.skitracks.signupfrag.PASSWORD_KEY";

    /**
     * Package-visible so SignUpFragmentMembersInjector can assign it; it stays null until
     * onActivityCreated runs injectDependencies.
     */
    SignUpPresenter presenter;

    @BindView(R.id.et_suf_email)            TextInputEditText email;
    @BindView(R.id.et_suf_password)         TextInputEditText password;
    @BindView(R.id.et_suf_password_conf)    TextInputEditText passwordConfirmation;
    @BindView(R.id.et_suf_name)             TextInputEditText name;
    @BindView(R.id.btn_suf_sign_up)         Button            signUp;
    @BindView(R.id.pb_suf_progress)         ProgressBar       progressBar;

    private Unbinder unbinder;
    /**
     * Holds the most recent Toast so onDestroyView can cancel it; each showMessage call overwrites
     * it.
     */
    private Toast toast;

    public SignUpFragment() {}

    /**
     * Either value may be null; the Bundle stores it as given and onCreateView passes it to
     * setText.
     */
    public static SignUpFragment newInstance(String email, String password){
        Bundle args = new Bundle();
        args.putString(EMAIL_KEY, email);
        args.putString(PASSWORD_KEY, password);
        SignUpFragment fragment = new SignUpFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private OnboardingComponent getComponent(){
        // The host activity must implement ComponentProvider of OnboardingComponent, otherwise
        // this cast throws ClassCastException.
        return ((ComponentProvider<OnboardingComponent>) getActivity()).component();
    }

    private void injectDependencies(){
        // Injection assigns presenter first, so the attachView call that follows has a non-null
        // target and gives submitSignUp a view to read from.
        getComponent().injectSignUpFragment(this);
        presenter.attachView(this);
    }

    @Override
    public void clearErrors() {
        // The presenter calls this when isInvalidEmail rejects the address, so it shows the
        // invalid-email message.
        showMessage(getString(R.string.invalid_email_message));
    }

    @Override
    public void showSignUpError(UserServiceException e) {
        showMessage(String.format(getString(R.string.signup_failed), e.getMessage()));
    }

    /**
     * SignUpView overrides
     */

    @Override
    public void showError(int minLength) {
        // minLength fills the format string; the presenter passes 8, so the message shows the
        // number 8.
        showMessage(String.format(getString(R.string.password_min_length), minLength));
    }

    @Override
    public String getEmail() {
        // The presenter additionally lowercases and trims what this returns.
        return TextUtils.normalize(this.email.getText().toString());
    }

    @Override
    public String getPassword() {
        return TextUtils.normalize(this.password.getText().toString());
    }

    @Override
    public void showInvalidNameError() {
        showMessage(getString(R.string.invalid_name_message));
    }

    @Override
    public void showPasswordMismatchError() {
        showMessage(getString(R.string.no_password_match));
    }

    @Override
    public String getName() {
        // Only trimmed, not normalized: "  Ann " becomes "Ann", and a name of spaces alone becomes
        // empty, which the presenter rejects.
        return name.getText().toString().trim();
    }

    @Override
    public String getPasswordConfirmation() {
        return TextUtils.normalize(passwordConfirmation.getText().toString());
    }

    @Override
    public void showEmailTakenError() {
        showMessage(getString(R.string.email_taken_message));
    }

    /**
    * Fragment Life Cycle
    * */

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreateView has already run at this point, so the bound views exist before the
        // presenter can call back into them.
        injectDependencies();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_sign_up, container, false);
        // Fills the @BindView fields and wires the sign-up click; the returned Unbinder is
        // released in onDestroyView.
        unbinder = ButterKnife.bind(this, view);

        if (getArguments() != null) {
            //pre-populate form if possible
            email.setText(getArguments().getString(EMAIL_KEY));
            password.setText(getArguments().getString(PASSWORD_KEY));
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
        // Detaching lets the presenter's callbacks see a null view and skip updates to views that
        // unbind has just cleared.
        presenter.attachView(null);
        if (toast != null) {
            // Stops a message still on screen from outliving the form.
            toast.cancel();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /***
    * Click handlers
    * */

    @OnClick(R.id.btn_suf_sign_up)
    public void signUpClicked(){
        // Validation order and the network call are handled by the presenter.
        presenter.submitSignUp();
    }

    /***
    * Helper methods
    * */

    private void showMessage(String message) {
        toast = Toast.makeText(getContext(), message, Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public void setLoading(boolean loading) {
        // Handler() binds to the Looper of the calling thread, so the updates run on a later pass
        // of that loop rather than inside this call, and a thread without a Looper cannot call
        // this.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // All four fields and the button share one enabled state so the form can be
                // neither edited nor resubmitted while pending: true disables everything and shows
                // the bar, false re-enables everything and hides it.
                email.setEnabled(!loading);
                password.setEnabled(!loading);
                passwordConfirmation.setEnabled(!loading);
                name.setEnabled(!loading);
                signUp.setEnabled(!loading);
                if (loading){
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }
}
