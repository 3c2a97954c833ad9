/*
 * Binds LoginHelpFragment's email field, submit button and progress bar by id, and routes submit
 * taps to submitClicked. unbind clears those fields and the listener, and it may run only once.
 */
package com.telrivik.skitracks.onboarding.loginhelp;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telrivik.skitracks.R;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Binds the views and click listener of {@link LoginHelpFragment}.
 */
public class LoginHelpFragment_ViewBinding implements Unbinder {
  private LoginHelpFragment target;

  private View submitButton;

  public LoginHelpFragment_ViewBinding(final LoginHelpFragment target, View source) {
    this.target = target;

    View view;
    target.email = Utils.findRequiredViewAsType(source, R.id.et_lhf_email, "field 'email'", TextInputEditText.class);
    view = Utils.findRequiredView(source, R.id.btn_lhf_submit, "field 'submit' and method 'submitClicked'");
    target.submit = Utils.castView(view, R.id.btn_lhf_submit, "field 'submit'", Button.class);
    // Kept here so unbind can remove the listener after target.submit is nulled.
    submitButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.submitClicked();
      }
    });
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.pb_lhf_progress, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    LoginHelpFragment target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.email = null;
    target.submit = null;
    target.progressBar = null;

    submitButton.setOnClickListener(null);
    submitButton = null;
  }
}
