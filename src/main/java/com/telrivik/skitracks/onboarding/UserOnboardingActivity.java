/*
 * Hosts the onboarding screens. It starts with a login fragment, swaps in sign-up or login-help
 * fragments with slide and shared-element transitions, and finishes with RESULT_OK when login or
 * sign-up succeeds. onCreate first injects its UserService from the app component, then builds an
 * OnboardingComponent whose module wraps this activity, and exposes it through component().
 * Activity results are forwarded to UserService so the Facebook login flow can complete. A
 * Facebook login also starts FacebookProfilePictureService before the activity finishes.
 */
package com.telrivik.skitracks.onboarding;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.transition.ChangeBounds;
import android.transition.ChangeTransform;
import android.transition.Slide;
import android.transition.TransitionSet;
import android.view.Gravity;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telrivik.skitracks.R;
import com.telrivik.skitracks.SkiTracksApplication;
import com.telrivik.skitracks.TrackingActivity;
import com.telrivik.skitracks.di.ComponentProvider;
import com.telrivik.skitracks.di.component.AppComponent;
import com.telrivik.skitracks.di.component.OnboardingComponent;
import com.telrivik.skitracks.di.component.OnboardingComponentImpl;
import com.telrivik.skitracks.di.providers.OnboardingModule;
import com.telrivik.skitracks.onboarding.login.LoginFragment;
import com.telrivik.skitracks.onboarding.loginhelp.LoginHelpFragment;
import com.telrivik.skitracks.onboarding.signup.SignUpFragment;

public class UserOnboardingActivity extends TrackingActivity implements ComponentProvider<OnboardingComponent>, OnboardingView {

    /**
     * Filled in onCreate by injectUserOnboarding and used to forward activity results.
     */
    UserService userService;

    /**
     * Kept so the navigation methods can read its views and set its exit transition; after
     * recreation it is looked up again by tag.
     */
    private LoginFragment loginFragment;
    /**
     * Built in onCreate, so component() returns null if it is called earlier.
     */
    private OnboardingComponent component;


    private AppComponent getAppComponent() {
        return ((SkiTracksApplication) getApplication()).getComponent();
    }

    private void initComponent() {
        OnboardingComponentImpl.Builder builder = OnboardingComponentImpl.builder();
        builder.setAppComponent(getAppComponent());
        // The module is built around this activity.
        builder.setModule(new OnboardingModule(this));
        component = builder.build();
    }

    @Override
    public OnboardingComponent component() {
        return component;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        // Fills userService before any activity result can be forwarded to it.
        getAppComponent().injectUserOnboarding(this);
        initComponent();
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_user_admin);

        // On recreation the FragmentManager restores fragments itself, so adding again would stack
        // a second login fragment; instead it is found by the class-name tag used in
        // showLoginFragment.
        if(savedInstanceState == null) {  // if the activity is created normally, start with the layout
            showLoginFragment();
        } else {
            loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName());
        }
    }

    private void showLoginFragment() {
        loginFragment = new LoginFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The class-name tag is what onCreate searches for after recreation.
        fragmentTransaction.add(R.id.fragment_container, loginFragment, LoginFragment.class.getName());
        fragmentTransaction.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ParseUserService passes this result on to ParseFacebookUtils to finish a Facebook login.
        userService.onActivityResult(requestCode, resultCode, data);
    }

    @TargetApi(19)
    private class SharedElementTransition extends TransitionSet {  // moves and transforms shared elements together
        @TargetApi(21)
        public SharedElementTransition() {
            setOrdering(ORDERING_TOGETHER);
            addTransition(new ChangeBounds()).addTransition(new ChangeTransform());
        }
    }

    @SuppressWarnings("all")
    @SuppressLint("RtlHardcoded")
    public void showSignUp(String email, String password) {
        // The outgoing fragment is always the login fragment, so this is meant to be called while
        // login is showing.
        Fragment prevFragment = loginFragment;
        Fragment newFragment = SignUpFragment.newInstance(email, password);

        // Add open animation when api >= 21
        if (Build.VERSION.SDK_INT >= 21) {
            // API 21 gets absolute RIGHT and later versions get relative END, which is why
            // RtlHardcoded is suppressed.
            newFragment.setEnterTransition(new Slide(
                    (Build.VERSION.SDK_INT == 21) ? Gravity.RIGHT : Gravity.END));
            newFragment.setSharedElementEnterTransition(new SharedElementTransition());
            newFragment.setSharedElementReturnTransition(new SharedElementTransition());
            prevFragment.setExitTransition(new Slide(
                    (Build.VERSION.SDK_INT == 21) ? Gravity.LEFT : Gravity.START));
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // Add shared element transitions when api >= 21
        if (Build.VERSION.SDK_INT >= 21) {
            // Each string is the transition name that the matching view in the incoming fragment
            // must carry for the shared-element animation.
            fragmentTransaction.addSharedElement(loginFragment.getEmailLayout(), "signUpEmail");
            fragmentTransaction.addSharedElement(loginFragment.getPasswordLayout(), "signUpPassword");
            fragmentTransaction.addSharedElement(loginFragment.getSignUpButton(), "signUpButton");
        }
        fragmentTransaction.replace(R.id.fragment_container, newFragment, SignUpFragment.class.getName());
        // Recording the transaction lets back, or navigateBack, return to the login fragment.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void navigateBack() {
        // Pops the last sign-up or help transaction asynchronously; it does nothing when the back
        // stack is empty.
        getSupportFragmentManager().popBackStack();
    }

    @SuppressWarnings("all")
    @SuppressLint("RtlHardcoded")
    public void showLoginHelp(String email) {
        // Follows the same steps as showSignUp, but shares only the email field and reset button.
        Fragment prevFragment = loginFragment;
        Fragment newFragment = LoginHelpFragment.newInstance(email);

        // Add open animation when api >= 21
        if (Build.VERSION.SDK_INT >= 21) {
            newFragment.setEnterTransition(new Slide(
                    (Build.VERSION.SDK_INT == 21) ? Gravity.RIGHT : Gravity.END));
            newFragment.setSharedElementEnterTransition(new SharedElementTransition());
            newFragment.setSharedElementReturnTransition(new SharedElementTransition());
            prevFragment.setExitTransition(new Slide(
                    (Build.VERSION.SDK_INT == 21) ? Gravity.LEFT : Gravity.START));
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // Add shared element transitions when api >= 21
        if (Build.VERSION.SDK_INT >= 21) {
            fragmentTransaction.addSharedElement(loginFragment.getEmailLayout(), "helpEmail");
            fragmentTransaction.addSharedElement(loginFragment.getResetButton(), "helpReset");
        }
        fragmentTransaction.replace(R.id.fragment_container, newFragment, LoginHelpFragment.class.getName());
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void onLoginSucceeded(UserProfile profile) {
        // The profile argument is unused; the caller only learns success through RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onFacebookLoginSucceeded(UserProfile profile) {
        // The service runs on its own, so the activity can finish right after starting it.
        FacebookProfilePictureService.start(this); // Also get the users Facebook profile picture and store it on their Parse object
        onLoginSucceeded(profile);
    }

    @Override
    public void onSignUpSucceeded(UserProfile profile) {
        // Sign-up reports the same result to the caller as a login.
        setResult(RESULT_OK);
        finish();
    }
}
