/*
 * Builds onboarding presenters for three fragments by combining the app component's UserService
 * with an OnboardingView from an OnboardingModule. The view is cached per component, so all three
 * presenters made by one component share it. The presenters themselves are new on every injection.
 * Both the module and the parent AppComponent must be set on Builder before build, and the parent
 * is only asked for its UserService when a fragment is injected.
 */
package com.telrivik.skitracks.di.component;

import com.telrivik.skitracks.di.providers.OnboardingViewFactory;
import com.telrivik.skitracks.di.providers.OnboardingModule;
import com.telrivik.skitracks.onboarding.OnboardingView;
import com.telrivik.skitracks.onboarding.login.LoginFragment;
import com.telrivik.skitracks.onboarding.loginhelp.LoginHelpFragment;
import com.telrivik.skitracks.onboarding.signup.SignUpFragment;
import com.telrivik.skitracks.onboarding.login.LoginFragmentMembersInjector;
import com.telrivik.skitracks.onboarding.loginhelp.LoginHelpFragmentMembersInjector;
import com.telrivik.skitracks.onboarding.signup.SignUpFragmentMembersInjector;
import com.telrivik.skitracks.onboarding.loginhelp.LoginHelpPresenter;
import com.telrivik.skitracks.onboarding.login.LoginPresenter;
import com.telrivik.skitracks.onboarding.signup.SignUpPresenter;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class OnboardingComponentImpl implements OnboardingComponent {
  /**
   * Used only to fetch the UserService each time a presenter is built; with AppComponentImpl that
   * is the same cached object every time.
   */
  private AppComponent parent;

  /**
   * Wrapped in DoubleCheck, so the first presenter built creates the OnboardingView and every
   * later presenter from this component gets that same view.
   */
  private Provider<OnboardingView> onboardingViewProvider;

  private OnboardingComponentImpl(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {
    this.parent = builder.appComponent;
    this.onboardingViewProvider =
        DoubleCheck.provider(OnboardingViewFactory.create(builder.onboardingModule));
  }

  /**
   * checkNotNull turns a null UserService from the parent into a NullPointerException with the
   * given message, before the presenter is constructed. The other two presenter builders below
   * work the same way.
   */
  private LoginHelpPresenter getLoginHelpPresenter() {
    return new LoginHelpPresenter(
        Preconditions.checkNotNull(
            parent.getUserService(),
            "Cannot return null from a non-@Nullable component method"),
        onboardingViewProvider.get());
  }

  private LoginPresenter getLoginPresenter() {
    return new LoginPresenter(
        Preconditions.checkNotNull(
            parent.getUserService(),
            "Cannot return null from a non-@Nullable component method"),
        onboardingViewProvider.get());
  }

  private SignUpPresenter getSignUpPresenter() {
    return new SignUpPresenter(
        Preconditions.checkNotNull(
            parent.getUserService(),
            "Cannot return null from a non-@Nullable component method"),
        onboardingViewProvider.get());
  }

  @Override
  public void injectLoginFragment(LoginFragment loginFragment) {
    injectLoginFragment2(loginFragment);
  }

  private LoginFragment injectLoginFragment2(LoginFragment instance) {
    // A fresh LoginPresenter per call, so injecting the same fragment twice replaces its presenter
    // with a new one that still shares the cached view.
    LoginFragmentMembersInjector.injectPresenter(instance, getLoginPresenter());
    return instance;
  }

  @Override
  public void injectSignUpFragment(SignUpFragment signUpFragment) {
    injectSignUpFragment2(signUpFragment);
  }

  private SignUpFragment injectSignUpFragment2(SignUpFragment instance) {
    SignUpFragmentMembersInjector.injectPresenter(instance, getSignUpPresenter());
    return instance;
  }

  @Override
  public void injectLoginHelpFragment(LoginHelpFragment loginHelpFragment) {
    injectLoginHelpFragment2(loginHelpFragment);
  }

  private LoginHelpFragment injectLoginHelpFragment2(LoginHelpFragment instance) {
    LoginHelpFragmentMembersInjector.injectPresenter(instance, getLoginHelpPresenter());
    return instance;
  }

  public static final class Builder {
    private OnboardingModule onboardingModule;

    private AppComponent appComponent;

    private Builder() {
    }

    /**
     * Checks the module before the app component, so if both are missing the error names
     * OnboardingModule.
     */
    public OnboardingComponent build() {
      if (onboardingModule == null) {
        throw new IllegalStateException(OnboardingModule.class.getCanonicalName() + " must be set");
      }
      if (appComponent == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }
      return new OnboardingComponentImpl(this);
    }

    /**
     * A null argument throws NullPointerException here; calling again replaces the earlier module.
     */
    public Builder setModule(OnboardingModule onboardingModule) {
      this.onboardingModule = Preconditions.checkNotNull(onboardingModule);
      return this;
    }

    /**
     * Same null check as setModule; the component keeps this reference as its parent.
     */
    public Builder setAppComponent(AppComponent appComponent) {
      this.appComponent = Preconditions.checkNotNull(appComponent);
      return this;
    }
  }
}
