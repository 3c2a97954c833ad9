/*
 * Collects name, email, password and confirmation for account creation and hands the sign-up tap
 * to a SignUpPresenter. The presenter reads the values and reports errors through the SignUpView
 * methods. newInstance can seed email and password, which onCreateView copies into the fields
 * after binding. onActivityCreated then injects the presenter from the activity's
 * UserAdminComponent and attaches this view. Email and both password values pass through
 * CredentialEncoder before the presenter sees them, while the name is only trimmed, and loading
 * changes are posted to a Handler rather than applied at once.
 */
package com.telrivik.skitracks.useradmin.signup;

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
import com.telrivik.skitracks.di.component.ComponentProvider;
import com.telrivik.skitracks.di.component.activity.UserAdminComponent;
import com.telrivik.skitracks.useradmin.UserServiceException;
import com.telrivik.skitracks.utils.CredentialEncoder;
import com.google.android.material.textfield.TextInputEditText;

public class SignUpFragment extends Fragment
        implements SignUpPresenter.SignUpView {

    /**
     * Argument keys written by newInstance and read back in onCreateView.
     */
    private static final String KEY_EMAIL = "com.telrivik.skitracks.signupfrag.EMAIL_KEY";
    private static final String KEY_PASSWORD = "com.telrivik.skitracks.signupfrag.PASSWORD_KEY";

    SignUpPresenter presenter;

    @BindView(R.id.et_suf_name)
    TextInputEditText name;
    @BindView(R.id.et_suf_email)
    TextInputEditText email;
    @BindView(R.id.et_suf_password)
    TextInputEditText password;
    @BindView(R.id.et_suf_password_conf)
    TextInputEditText passwordConfirmation;
    @BindView(R.id.btn_suf_sign_up)
    Button signUp;
    @BindView(R.id.pb_suf_progress)
    ProgressBar progressBar;

    private Unbinder binding;

    private Toast toast;

    /**
     * Either value may be null; the matching field then starts empty.
     */
    public static SignUpFragment newInstance(String email, String password) {
        Bundle args = new Bundle();
        args.putString(KEY_EMAIL, email);
        args.putString(KEY_PASSWORD, password);

        SignUpFragment fragment = new SignUpFragment();
        fragment.setArguments(args);

        return fragment;
    }

    private UserAdminComponent getComponent() {
        // Any host that is not a ComponentProvider, or whose activity component is not a
        // UserAdminComponent, fails here with a ClassCastException.
        return (UserAdminComponent) ((ComponentProvider) getActivity()).getActivityComponent();
    }

    private void inject() {
        // Fills presenter before attach is called on it.
        getComponent().inject(this);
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_sign_up, container, false);
        binding = ButterKnife.bind(this, view);
        // Fragments created without newInstance have no arguments and start with empty fields.
        if (getArguments() != null) {
            String argEmail = getArguments().getString(KEY_EMAIL);
            String argPassword = getArguments().getString(KEY_PASSWORD);
            email.setText(argEmail);
            password.setText(argPassword);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this the view fields are null until the next onCreateView.
        binding.unbind();
        if (toast != null) toast.cancel();
    }

    @Override
    public String getName() {
        // Trimmed, so a name of only spaces arrives as an empty string.
        return name.getText().toString().trim();
    }

    @Override
    public void showInvalidNameError() {
        showToast(getString(R.string.invalid_name_message));
    }

    @Override
    public String getEmail() {
        return CredentialEncoder.encode(email.getText().toString());
    }

    @Override
    public void showInvalidEmailError() {
        showToast(getString(R.string.invalid_email_message));
    }

    @Override
    public void showEmailTakenError() {
        showToast(getString(R.string.email_taken_message));

    }

    @Override
    public String getPassword() {
        return CredentialEncoder.encode(password.getText().toString());
    }

    @Override
    public String getPasswordConfirmation() {
        // Encoded the same way as getPassword, so both values reach the presenter in the same
        // form.
        return CredentialEncoder.encode(
                passwordConfirmation.getText().toString());
    }

    @Override
    public void showPasswordTooShortError(int minimumCharacters) {
        showToast(String.format(
                getString(R.string.password_min_length),
                minimumCharacters)
        );
    }

    @Override
    public void showPasswordMismatchError() {
        showToast(getString(R.string.no_password_match));
    }

    @Override
    public void showSignUpError(UserServiceException exception) {
        showToast(String.format(getString(R.string.signup_failed),
                exception.getMessage()));
    }

    @OnClick(R.id.btn_suf_sign_up)
    public void signUpClicked() {
        presenter.signUp();
    }

    /**
     * Only the latest toast is kept, for onDestroyView to cancel.
     */
    private void showToast(String message) {
        toast = Toast.makeText(getContext(), message, Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public void setLoading(boolean loading) {
        // new Handler() uses the calling thread's Looper, so the call must come from a thread that
        // has one, such as the main thread. The LoadingRunnable runs on a later pass of that loop,
        // not before setLoading returns.
        new Handler().post(new LoadingRunnable(this, loading));
    }
}
