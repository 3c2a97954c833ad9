/*
 * Runs the login, sign-up and password reset flows through the real onboarding screens, reached
 * from MainActivity's drawer, against a Parse Server. Each test opens MainActivity, starts the
 * onboarding activity from the intent that the drawer item launches for a result, and then types
 * into form fields and clicks buttons. It then polls until the activity finishes, a progress bar
 * hides, a toast appears or the server log records a reset mail. Tests that need an existing user
 * create it directly through ParseUser, and the last test destroys the screen mid-request to check
 * that late replies are taken in.
 */
package com.telrivik.skitracks.onboarding;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.parse.ParseUser;
import com.telrivik.skitracks.AppTestCase;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Against the local Parse Server (server/start.sh). */
public class AccountsTest extends AppTestCase {
  /**
   * nanoTime makes the address unique per run, so accounts never collide with earlier ones on the
   * same server. The address is all lowercase, matching what the login form sends.
   */
  private final String email = "skier" + System.nanoTime() + "@example.com";
  private MainActivity main;
  private ActivityController<UserOnboardingActivity> onboardingController;

  @Before
  public void openMain() {
    main = Robolectric.buildActivity(MainActivity.class).setup().get();
    idle();
  }

  /**
   * Polls up to 300 times at 50 ms, about 15 seconds, idling the main looper so callbacks can run.
   * It then checks the condition once more, so a timeout fails the test.
   */
  private static void waitFor(Callable<Boolean> done) throws Exception {
    for (int i = 0; i < 300 && !done.call(); i++) {
      idle();
      Thread.sleep(50);
    }
    assertTrue(done.call());
  }

  /**
   * Creates the account without the UI. A Parse sign-up also makes this user the current one,
   * which is why each login test calls logOut next.
   */
  private void signUpDirectly() throws Exception {
    ParseUser user = new ParseUser();
    user.setUsername(email);
    user.setEmail(email);
    user.setPassword("correct-horse");
    user.put("name", "Anna Skier");
    user.signUp();
  }

  private void selectDrawerItem(int id) {
    NavigationView nav = main.findViewById(R.id.nav_view);
    main.onNavigationItemSelected(nav.getMenu().findItem(id));
    idle();
  }

  /** The drawer's log-in item opens the onboarding screen for result 143. */
  private UserOnboardingActivity openLogin() {
    selectDrawerItem(R.id.nav_user_state);
    ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(143, login.requestCode);
    // The controller is kept so a test can destroy this screen while a request is still pending.
    onboardingController = Robolectric.buildActivity(UserOnboardingActivity.class, login.intent).setup();
    idle();
    return onboardingController.get();
  }

  /** Waits for the local server to log the reset mail to this test's address. */
  private void waitForResetMail() throws Exception {
    File log = new File("server/.data/parse.log");
    // Matches on this test's address, so mails for other accounts in the same log are ignored.
    waitFor(() -> new String(Files.readAllBytes(log.toPath())).contains("password reset mail to " + email));
  }

  /** Lets a reply that is on its way reach the main thread. */
  private static void settle() throws InterruptedException {
    // Forty rounds of 50 ms give a pending reply about 2 seconds to reach the main looper.
    for (int i = 0; i < 40; i++) {
      idle();
      Thread.sleep(50);
    }
  }

  private static void type(Activity activity, int id, String text) {
    ((TextView) activity.findViewById(id)).setText(text);
  }

  private static void click(Activity activity, int id) {
    activity.findViewById(id).performClick();
    idle();
  }

  @Test
  public void signUpRefusesABadEmailThenCreatesTheAccount() throws Exception {
    UserOnboardingActivity onboarding = openLogin();
    // The bad address typed on the login form is carried to the sign-up form, where the sign-up
    // button must reject it.
    type(onboarding, R.id.et_lf_email, "skier-at-example.com");
    type(onboarding, R.id.et_lf_password, "correct-horse");
    click(onboarding, R.id.btn_lf_sign_up);
    type(onboarding, R.id.et_suf_password_conf, "correct-horse");
    type(onboarding, R.id.et_suf_name, "Anna Skier");
    click(onboarding, R.id.btn_suf_sign_up);
    assertEquals(onboarding.getString(R.string.invalid_email_message), ShadowToast.getTextOfLatestToast());
    // The hidden progress bar and the absence of a current user show that no sign-up request went
    // out.
    assertEquals(View.GONE, onboarding.findViewById(R.id.pb_suf_progress).getVisibility());
    assertNull(ParseUser.getCurrentUser());

    // Only the sign-up form's e-mail field is corrected; the password and name typed earlier stay
    // in place.
    type(onboarding, R.id.et_suf_email, email);
    click(onboarding, R.id.btn_suf_sign_up);
    waitFor(onboarding::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(onboarding).getResultCode());
    assertEquals(email, ParseUser.getCurrentUser().getEmail());
  }

  @Test
  public void logInWithThePassword() throws Exception {
    signUpDirectly();
    ParseUser.logOut();
    UserOnboardingActivity onboarding = openLogin();
    // The address is padded and upper-cased and must still log in, because the login form trims
    // and lowercases it.
    type(onboarding, R.id.et_lf_email, " " + email.toUpperCase() + " ");
    type(onboarding, R.id.et_lf_password, "correct-horse");
    click(onboarding, R.id.btn_lf_login);
    waitFor(onboarding::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(onboarding).getResultCode());
    assertEquals("Anna Skier", ParseUser.getCurrentUser().getString("name"));
  }

  @Test
  public void aWrongPasswordShowsTheError() throws Exception {
    signUpDirectly();
    ParseUser.logOut();
    UserOnboardingActivity onboarding = openLogin();
    type(onboarding, R.id.et_lf_email, email);
    type(onboarding, R.id.et_lf_password, "wrong-horse");
    click(onboarding, R.id.btn_lf_login);
    // The progress bar hiding marks the error callback. Code 101 maps to the invalid-details
    // toast, and the screen stays open.
    waitFor(() -> onboarding.findViewById(R.id.pb_lf_progress).getVisibility() == View.GONE);
    assertEquals(onboarding.getString(R.string.invalid_details_message), ShadowToast.getTextOfLatestToast());
    assertFalse(onboarding.isFinishing());
    assertNull(ParseUser.getCurrentUser());
  }

  @Test
  public void loginHelpSendsAResetForTheAddress() throws Exception {
    signUpDirectly();
    ParseUser.logOut();
    UserOnboardingActivity onboarding = openLogin();
    type(onboarding, R.id.et_lf_email, email);
    click(onboarding, R.id.btn_lf_reset);
    // Reset copies the typed address into the help form.
    assertEquals(email, ((TextView) onboarding.findViewById(R.id.et_lhf_email)).getText().toString());
    click(onboarding, R.id.btn_lhf_submit);
    waitForResetMail();
    // The toast only follows the server's reply reaching the app, so it is polled for separately
    // from the log.
    waitFor(() -> onboarding.getString(R.string.reset_instructions).equals(ShadowToast.getTextOfLatestToast()));
  }

  @Test
  public void formsLeftWhileTheirRequestIsPendingTakeTheReplyQuietly() throws Exception {
    signUpDirectly();
    ParseUser.logOut();
    UserOnboardingActivity onboarding = openLogin();
    type(onboarding, R.id.et_lf_email, email);
    click(onboarding, R.id.btn_lf_reset);
    click(onboarding, R.id.btn_lhf_submit);
    // The screen is destroyed before the reply; waiting for the mail and then settling lets the
    // late callback run with the form gone.
    onboardingController.pause().stop().destroy(); // the user leaves before the reply
    waitForResetMail();
    settle();

    onboarding = openLogin();
    type(onboarding, R.id.et_lf_email, email);
    type(onboarding, R.id.et_lf_password, "correct-horse");
    click(onboarding, R.id.btn_lf_login);
    onboardingController.pause().stop().destroy();
    // The login still completes on the server after the screen is gone, so a current user appears.
    waitFor(() -> ParseUser.getCurrentUser() != null);
    settle();
    // Logging out here means the sign-up below is the only thing that can make a user current
    // again.
    ParseUser.logOut();

    onboarding = openLogin();
    type(onboarding, R.id.et_lf_email, "other" + email);
    type(onboarding, R.id.et_lf_password, "correct-horse");
    click(onboarding, R.id.btn_lf_sign_up);
    type(onboarding, R.id.et_suf_password_conf, "correct-horse");
    type(onboarding, R.id.et_suf_name, "Ben Skier");
    click(onboarding, R.id.btn_suf_sign_up);
    // The test makes no other assertion: it passes when each late reply is taken in without
    // failing after its form is destroyed.
    onboardingController.pause().stop().destroy();
    waitFor(() -> ParseUser.getCurrentUser() != null);
    settle();
  }
}
