/*
 * Implements the Unbinder that ButterKnife.bind returns for SignUpFragment. The constructor finds
 * each annotated view in the inflated layout, writes it into the fragment's fields and routes
 * clicks on the sign-up button to signUpClicked. unbind clears those fields and the listener, and
 * may run only once.
 */
package com.telrivik.skitracks.onboarding.signup;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telrivik.skitracks.R;
import com.google.android.material.textfield.TextInputEditText;

public class SignUpFragment_ViewBinding implements Unbinder {
  private SignUpFragment target;

  private View signUpButton;

  public SignUpFragment_ViewBinding(final SignUpFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing or has another type, naming the field in
    // the message.
    target.email = Utils.findRequiredViewAsType(source, R.id.et_suf_email, "field 'email'", TextInputEditText.class);
    target.password = Utils.findRequiredViewAsType(source, R.id.et_suf_password, "field 'password'", TextInputEditText.class);
    target.passwordConfirmation = Utils.findRequiredViewAsType(source, R.id.et_suf_password_conf, "field 'passwordConfirmation'", TextInputEditText.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.et_suf_name, "field 'name'", TextInputEditText.class);
    view = Utils.findRequiredView(source, R.id.btn_suf_sign_up, "field 'signUp' and method 'signUpClicked'");
    target.signUp = Utils.castView(view, R.id.btn_suf_sign_up, "field 'signUp'", Button.class);
    // Kept here so unbind can remove the listener even after the fragment's signUp field is
    // cleared.
    signUpButton = view;
    // DebouncingOnClickListener ignores a rapid second click, which limits duplicate submissions.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.signUpClicked();
      }
    });
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.pb_suf_progress, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    SignUpFragment target = this.target;
    // target is nulled on the first call, so a second unbind is detected and rejected.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.email = null;
    target.password = null;
    target.passwordConfirmation = null;
    target.name = null;
    target.signUp = null;
    target.progressBar = null;

    // Removing the listener drops the anonymous listener's reference to the fragment.
    signUpButton.setOnClickListener(null);
    signUpButton = null;
  }
}
