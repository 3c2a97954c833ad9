/*
 * Binds SignUpFragment's four text fields, sign-up button and progress bar by id, and installs a
 * SignUpButtonListener on the button. unbind nulls those fields, removes the listener and throws
 * if called twice.
 */
package com.telrivik.skitracks.useradmin.signup;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telrivik.skitracks.R;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Binds the views and click listener of {@link SignUpFragment}.
 */
public class SignUpFragment_ViewBinding implements Unbinder {
  private SignUpFragment target;

  /**
   * Kept so unbind can still reach the button after target.signUp is nulled.
   */
  private View signUpButton;

  public SignUpFragment_ViewBinding(final SignUpFragment target, View source) {
    this.target = target;

    View view;
    target.email = Utils.findRequiredViewAsType(source, R.id.et_suf_email, "field 'email'", TextInputEditText.class);
    target.password = Utils.findRequiredViewAsType(source, R.id.et_suf_password, "field 'password'", TextInputEditText.class);
    target.passwordConfirmation = Utils.findRequiredViewAsType(source, R.id.et_suf_password_conf, "field 'passwordConfirmation'", TextInputEditText.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.et_suf_name, "field 'name'", TextInputEditText.class);
    view = Utils.findRequiredView(source, R.id.btn_suf_sign_up, "field 'signUp' and method 'signUpClicked'");
    target.signUp = Utils.castView(view, R.id.btn_suf_sign_up, "field 'signUp'", Button.class);
    signUpButton = view;
    // The listener gets both this binding and the fragment; unbind removes it through
    // signUpButton.
    view.setOnClickListener(new SignUpButtonListener(this, target));
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.pb_suf_progress, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    SignUpFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a repeated unbind throw.
    this.target = null;

    target.email = null;
    target.password = null;
    target.passwordConfirmation = null;
    target.name = null;
    target.signUp = null;
    target.progressBar = null;

    signUpButton.setOnClickListener(null);
    signUpButton = null;
  }
}
