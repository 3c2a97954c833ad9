/*
 * Does by hand what ButterKnife.bind sets up for LoginFragment. The constructor looks up each view
 * by id in the inflated layout, stores it in the fragment's package-private fields and wires the
 * four buttons to the fragment's click methods. The button views are also kept in this object's
 * own fields, so unbind can still reach them after clearing the fragment's fields. unbind may run
 * once; after it, all of the fragment's view fields are null.
 */
package com.telrivik.skitracks.onboarding.login;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telrivik.skitracks.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Binds the views and click listeners of {@link LoginFragment}.
 */
public class LoginFragment_ViewBinding implements Unbinder {
  /**
   * Null once unbind has run, which is how a second unbind is detected.
   */
  private LoginFragment target;

  private View facebookButton;

  private View loginButton;

  private View signUpButton;

  private View resetButton;

  public LoginFragment_ViewBinding(final LoginFragment target, View source) {
    this.target = target;

    View view;
    // Throws if the id is missing or the view is not a TextInputLayout, naming the field in the
    // message, so a layout change fails at bind time rather than later.
    target.emailLayout = Utils.findRequiredViewAsType(source, R.id.et_lf_email_layout, "field 'emailLayout'", TextInputLayout.class);
    target.email = Utils.findRequiredViewAsType(source, R.id.et_lf_email, "field 'email'", TextInputEditText.class);
    target.passwordLayout = Utils.findRequiredViewAsType(source, R.id.et_lf_password_layout, "field 'passwordLayout'", TextInputLayout.class);
    target.password = Utils.findRequiredViewAsType(source, R.id.et_lf_password, "field 'password'", TextInputEditText.class);
    view = Utils.findRequiredView(source, R.id.btn_facebook_login, "field 'facebook' and method 'facebookLoginClicked'");
    target.facebook = Utils.castView(view, R.id.btn_facebook_login, "field 'facebook'", Button.class);
    facebookButton = view;
    // The debouncing listener drops a repeat click that arrives before its posted re-enable runs,
    // so a fast double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.facebookLoginClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_lf_login, "field 'login' and method 'loginClicked'");
    target.login = Utils.castView(view, R.id.btn_lf_login, "field 'login'", Button.class);
    loginButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.loginClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_lf_sign_up, "field 'signup' and method 'signUpClicked'");
    target.signup = Utils.castView(view, R.id.btn_lf_sign_up, "field 'signup'", Button.class);
    signUpButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.signUpClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_lf_reset, "field 'reset' and method 'resetClicked'");
    target.reset = Utils.castView(view, R.id.btn_lf_reset, "field 'reset'", Button.class);
    resetButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.resetClicked();
      }
    });
    // The spinner is bound last and gets no click handler.
    target.progress = Utils.findRequiredViewAsType(source, R.id.pb_lf_progress, "field 'progress'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    LoginFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first so any later unbind call throws instead of clearing twice.
    this.target = null;

    target.emailLayout = null;
    target.email = null;
    target.passwordLayout = null;
    target.password = null;
    target.facebook = null;
    target.login = null;
    target.signup = null;
    target.reset = null;
    target.progress = null;

    // Listeners are removed through the saved views because the fragment's button fields were just
    // nulled. This drops the anonymous listeners' references to the fragment.
    facebookButton.setOnClickListener(null);
    facebookButton = null;
    loginButton.setOnClickListener(null);
    loginButton = null;
    signUpButton.setOnClickListener(null);
    signUpButton = null;
    resetButton.setOnClickListener(null);
    resetButton = null;
  }
}
