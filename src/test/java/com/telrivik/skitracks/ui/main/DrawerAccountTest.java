/*
 * Drives MainActivity's drawer account item through a whole session under Robolectric. With no
 * active network, tapping the item only shows a toast; with a network it starts the login screen
 * for result 143. The test then signs a user up through the app's UserService, waits for the
 * asynchronous callback and hands result 143 back, after which the header shows the name and the
 * item reads Log out. Logging out through the confirmation dialog clears ParseUser's current user
 * and brings the Log in state back.
 */
package com.telrivik.skitracks.ui.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.NetworkInfo;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.parse.ParseUser;
import com.telrivik.skitracks.AppTestCase;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.onboarding.UserProfile;
import com.telrivik.skitracks.onboarding.UserService;
import com.telrivik.skitracks.onboarding.UserServiceException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's account item: offline, login result 143 and log out, with the local Parse Server. */
public class DrawerAccountTest extends AppTestCase {

  @Test
  public void accountItemLogsInAndOut() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(activity).clearNextStartedActivities(); // the import folder's storage request at start
    NavigationView drawer = activity.findViewById(R.id.nav_view);
    View header = drawer.getHeaderView(0);
    assertEquals("Log in", drawer.getMenu().findItem(R.id.nav_user_state).getTitle().toString());

    ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    // The live network info is kept so it can be restored after the offline check; setting it to
    // null is what makes the first tap see no network.
    NetworkInfo online = connectivity.getActiveNetworkInfo();
    shadowOf(connectivity).setActiveNetworkInfo(null);
    drawer.getMenu().performIdentifierAction(R.id.nav_user_state, 0);
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertEquals(app.getString(R.string.facebook_no_internet_access_title), ShadowToast.getTextOfLatestToast());
    shadowOf(connectivity).setActiveNetworkInfo(online);
    drawer.getMenu().performIdentifierAction(R.id.nav_user_state, 0);
    ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(143, login.requestCode);

    // the login screen signs a new user up, then hands result 143 back
    UserService users = app.getComponent().getUserService();
    // nanoTime makes the address differ on each run, so the sign-up does not collide with an
    // account already left on the same server.
    String email = "main" + System.nanoTime() + "@example.com";
    // A one-element array lets the anonymous callback hand the profile back, since a local
    // captured by it must be effectively final.
    UserProfile[] signedUp = new UserProfile[1];
    users.signUp(email, "secret12", "Anna Alp", new UserService.AuthCallback() {
      @Override public void onSuccess(UserProfile profile) { signedUp[0] = profile; }
      @Override public void onError(UserServiceException error) { throw new AssertionError(error); }
    });
    // Polls at most 400 times, 25 ms apart (about 10 s), calling idle() between checks; the
    // assertNotNull below fails the test if the callback never came.
    for (int i = 0; i < 400 && signedUp[0] == null; i++) {
      idle();
      Thread.sleep(25);
    }
    assertNotNull(signedUp[0]);
    // The result carries no data intent, so the name the header shows must come from the user the
    // app now holds after sign-up, not from the result.
    shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, null);
    idle();
    assertEquals("Anna Alp", ((TextView) header.findViewById(R.id.tv_nhmb_name)).getText().toString());
    assertEquals(View.VISIBLE, header.findViewById(R.id.tv_nhmb_name).getVisibility());
    assertEquals("Log out", drawer.getMenu().findItem(R.id.nav_user_state).getTitle().toString());

    // While logged in, the same item opens a confirmation dialog instead of the login screen; its
    // positive button performs the log out.
    drawer.getMenu().performIdentifierAction(R.id.nav_user_state, 0);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertNull(ParseUser.getCurrentUser());
    assertEquals(View.GONE, header.findViewById(R.id.tv_nhmb_name).getVisibility());
    assertEquals("Log in", drawer.getMenu().findItem(R.id.nav_user_state).getTitle().toString());
  }
}
