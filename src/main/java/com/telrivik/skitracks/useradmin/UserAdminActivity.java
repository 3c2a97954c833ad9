/*
 * Hosts the account screens in one fragment container and acts as their navigator. onCreate
 * injects callbackManager from the application component, builds a UserAdminComponent that
 * fragments reach through getComponent, and shows LoginFragment or, after recreation, finds it
 * again by tag. Sign-up and login-help screens replace the login fragment with slide and
 * shared-element transitions and go on the back stack. Sign-up, login and Facebook login all end
 * with RESULT_OK and finish. Activity results are forwarded to callbackManager.
 */
package com.telrivik.skitracks.useradmin;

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

import com.telrivik.skitracks.BaseActivity;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.SkiTracksApplication;
import com.telrivik.skitracks.di.dagger.ComponentProvider;
import com.telrivik.skitracks.di.dagger.components.AppComponent;
import com.telrivik.skitracks.di.dagger.components.DaggerUserAdminComponent;
import com.telrivik.skitracks.di.dagger.components.UserAdminComponent;
import com.telrivik.skitracks.di.dagger.modules.UserAdminModule;
import com.telrivik.skitracks.useradmin.login.LoginFragment;
import com.telrivik.skitracks.useradmin.loginhelp.LoginHelpFragment;
import com.telrivik.skitracks.useradmin.signup.SignUpFragment;

import javax.inject.Inject;

public class UserAdminActivity extends BaseActivity implements ComponentProvider<UserAdminComponent>, AuthNavigator {

  /**
   * Every transaction targets this one container, so replace swaps out whatever fragment is
   * currently shown there.
   */
  private final int containerId = R.id.fragment_container;
  private LoginFragment loginFragment;
  /**
   * Null until buildComponent runs in onCreate; getComponent returns null before that point.
   */
  private UserAdminComponent component;

  /**
   * Filled by injectUserAdmin in onCreate and needed by onActivityResult.
   */
  @Inject
  AccountManager callbackManager;

  private AppComponent appComponent() {
    return ((SkiTracksApplication)getApplication()).getAppComponent();
  }

  private void buildComponent() {
    DaggerUserAdminComponent.Builder builder = DaggerUserAdminComponent.builder();
    builder.appComponent(appComponent());
    builder.userAdminModule(new UserAdminModule(this));
    component = builder.build();
  }

  /**
   * Only called on a fresh start; the field keeps the instance because later transitions read its
   * views.
   */
  private void showLoginFragment() {

    loginFragment = new LoginFragment();

    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    // The class name is the tag, which is what onCreate looks up after recreation.
    transaction.add(containerId, loginFragment, LoginFragment.class.getName());
    transaction.a();

  }

  @Override
  public void onFacebookLogin(UserAccount state) {
    // The picture service is started before onLoginComplete finishes the activity, since the
    // activity is its only starter here.
    FacebookProfilePictureService.start(this);
    onLoginComplete(state);
  }

  @Override
  public void onSignUpComplete(UserAccount user) {
    setResult(RESULT_OK);
    finish();
  }

  @Override
  public void onLoginComplete(UserAccount user) {
    setResult(RESULT_OK);
    finish();
  }

  @Override
  public void popBackStack() {
    getSupportFragmentManager().e();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Every result is forwarded, whatever its requestCode, which relies on injection in onCreate
    // having already happened.
    callbackManager.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set up dependency injection
    appComponent().injectUserAdmin(this);
    // Runs after injection, and both use the same application component.
    buildComponent();

    // Window features must be requested before setContentView, or the platform rejects the
    // request.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_user_admin);

    // On recreation the fragment manager restores the login fragment itself, so adding it again
    // would stack a duplicate; only the reference is recovered.
    if (savedInstanceState == null) {
      showLoginFragment();
    } else {
      loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName());
    }

  }

  @Override
  public UserAdminComponent getComponent() {
    return component;
  }

  /**
   * Requires loginFragment to be set, because its views become shared elements and it receives the
   * exit slide.
   */
  @SuppressLint("RtlHardcoded") @Override public void showSignUpFragment(String email, String pass) {
    Fragment signUpFragment = SignUpFragment.newInstance(email, pass);

    // SET TRANSITIONS
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

      // API 21 slides from absolute edges, later versions from relative ones
      int rightEdge = Gravity.RIGHT;
      int leftEdge = Gravity.LEFT;

      if (Build.VERSION.SDK_INT >= 22) {
        rightEdge = Gravity.END;
        leftEdge = Gravity.START;
      }

      // The new screen slides in from the right or end edge while the login fragment slides out
      // toward the left or start.
      Slide slide = new Slide(rightEdge);
      signUpFragment.setEnterTransition(slide);
      signUpFragment.setSharedElementEnterTransition(new SharedElementTransition());
      signUpFragment.setSharedElementReturnTransition(new SharedElementTransition());
      loginFragment.setExitTransition(new Slide(leftEdge));
    }

    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Each login view is paired with the view carrying that transition name in the sign-up
      // layout, so those names must match there.
      transaction.addSharedElement(loginFragment.getEmailLayout(), "signUpEmail");
      transaction.addSharedElement(loginFragment.getPasswordLayout(), "signUpPassword");
      transaction.addSharedElement(loginFragment.getSignUpButton(), "signUpButton");
    }
    transaction.replace(containerId, signUpFragment, SignUpFragment.class.getName());
    // Keeping the transaction on the back stack lets Back or popBackStack bring the login fragment
    // back, using the shared-element return transition.
    transaction.addToBackStack(null);
    transaction.a();
  }

  /**
   * Same sequence as showSignUpFragment, but with only the email field and reset button shared,
   * under help names.
   */
  @SuppressLint("RtlHardcoded") @Override public void showLoginHelpFragment(String email) {
    Fragment loginHelpFragment = LoginHelpFragment.newInstance(email);

    // SET TRANSITIONS
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

      // API 21 slides from absolute edges, later versions from relative ones
      int rightEdge = Gravity.RIGHT;
      int leftEdge = Gravity.LEFT;

      if (Build.VERSION.SDK_INT >= 22) {
        rightEdge = Gravity.END;
        leftEdge = Gravity.START;
      }

      Slide slide = new Slide(rightEdge);
      loginHelpFragment.setEnterTransition(slide);
      loginHelpFragment.setSharedElementEnterTransition(new SharedElementTransition());
      loginHelpFragment.setSharedElementReturnTransition(new SharedElementTransition());
      loginFragment.setExitTransition(new Slide(leftEdge));
    }

    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      transaction.addSharedElement(loginFragment.getEmailLayout(), "helpEmail");
      transaction.addSharedElement(loginFragment.getResetButton(), "helpReset");
    }
    transaction.replace(containerId, loginHelpFragment, LoginHelpFragment.class.getName());
    transaction.addToBackStack(null);
    transaction.a();
  }


  /**
   * Animates shared views' bounds and transforms at the same time, so each element moves, resizes
   * and changes scale or rotation in one step.
   */
  @TargetApi(Build.VERSION_CODES.KITKAT) private class SharedElementTransition extends TransitionSet {
    @TargetApi(Build.VERSION_CODES.LOLLIPOP) public SharedElementTransition() {
      setOrdering(TransitionSet.ORDERING_TOGETHER);
      addTransition(new ChangeBounds()).addTransition(new ChangeTransform());
    }
  }

}
