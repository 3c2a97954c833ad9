/*
 * Runs the password-reset screen: it takes an email, passes the submit tap to a LoginHelpPresenter
 * and shows the outcome. newInstance stores a starting email in the arguments, and onCreateView
 * binds the views and copies that email in. onActivityCreated injects and attaches the presenter,
 * and onDestroyView undoes both.
 */
package com.telrivik.skitracks.onboarding.loginhelp;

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
import com.google.android.material.textfield.TextInputEditText;

public class LoginHelpFragment extends Fragment
        implements LoginHelpPresenter.LoginHelpView {

    /**
     * Bundle key shared by newInstance and onCreateView.
     */
    private static final String KEY_EMAIL = "com.telrivik.skitracks.loginhelp.EMAIL_KEY";

    /**
     * Injected through injectLoginHelpFragment and stays null until onActivityCreated.
     */
    LoginHelpPresenter presenter;

    @BindView(R.id.et_lhf_email) TextInputEditText email;
    @BindView(R.id.btn_lhf_submit) Button submit;
    @BindView(R.id.pb_lhf_progress) ProgressBar progressBar;

    private Unbinder binding;
    private Toast toast;

    /**
     * A null email is stored as is and leaves the field empty, since setText treats null as empty
     * text.
     */
    public static LoginHelpFragment newInstance(String email) {
        Bundle args = new Bundle();
        args.putString(KEY_EMAIL, email);

        LoginHelpFragment fragment = new LoginHelpFragment();
        fragment.setArguments(args);

        return fragment;
    }
    private void showToast(String message) {
        toast = Toast.makeText(getContext(), message, Toast.LENGTH_LONG);
        toast.show();
    }

    private OnboardingComponent getComponent() {
        return ((ComponentProvider<OnboardingComponent>) getActivity()).component();
    }

    private void inject() {
        getComponent().injectLoginHelpFragment(this);
        presenter.attach(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        inject();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_login_help, container, false);
        binding = ButterKnife.bind(this, view);
        // Runs on every view creation; a fragment built without newInstance just starts blank.
        if (getArguments() != null) {
            email.setText(getArguments().getString(KEY_EMAIL));
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding.unbind();
        presenter.attach(null);
        // Stops the last toast once the view is gone.
        if (toast != null) toast.cancel();
    }

    @Override
    public String getEmail() {
        return email.getText().toString().trim();
    }

    @Override
    public void showInvalidEmailError() {
        showToast(getString(R.string.invalid_email_message));
    }

    @OnClick(R.id.btn_lhf_submit)
    public void submitClicked() {
        presenter.submit();
    }

    @Override
    public void showResetInstructions() {
        // After a successful reset the button reads back to login and the email is locked. Taps
        // still go to presenter.submit, which must tell the two states apart.
        showToast(getString(R.string.reset_instructions));
        submit.setText(R.string.back_to_login);
        email.setEnabled(false);
    }

    @Override
    public void showResetError(UserServiceException exception) {
        // The reset_failed format's placeholder takes the exception message.
        showToast(String.format(
                getString(R.string.reset_failed),
                exception.getMessage())
        );
    }

    @Override
    public void setLoading(boolean loading) {
        email.setEnabled(!loading);
        submit.setEnabled(!loading);
        if (loading) progressBar.setVisibility(View.VISIBLE);
        else progressBar.setVisibility(View.GONE);
    }
}
