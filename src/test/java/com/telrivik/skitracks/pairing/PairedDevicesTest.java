/*
 * Seeds a running local Parse server over its REST API with two users and three device rows, two
 * of them owned by the first user. The test logs in as that user through the app's UserService and
 * opens the paired devices screen. It then checks that exactly that user's two devices are listed.
 * REST calls carry the master key, so rows can be written for any user without logging in as them.
 */
package com.telrivik.skitracks.pairing;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrivik.skitracks.AppTestCase;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.onboarding.UserProfile;
import com.telrivik.skitracks.onboarding.UserService;
import com.telrivik.skitracks.onboarding.UserServiceException;
import com.telrivik.skitracks.pairing.ui.PairedDevicesActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The paired watches screen lists the signed-in user's devices stored on the Parse server. */
public class PairedDevicesTest extends AppTestCase {

  @Test
  public void listsTheUsersWatchesFromTheServer() throws Exception {
    String email = "watch" + System.nanoTime() + "@example.com";
    // The new user's objectId becomes the pointer target of that user's device rows.
    String userId = rest("/users", "{\"username\":\"" + email + "\",\"password\":\"secret1\",\"email\":\"" + email + "\"}");
    // A second user owns a device that must not appear in the list.
    String otherId = rest("/users", "{\"username\":\"other" + email + "\",\"password\":\"secret1\"}");
    device("CASIO", "WSD-F20", userId);
    device("CASIO", "WSD-F30", userId);
    device("Fossil", "Q Explorist", otherId);
    // Logging in before the screen opens makes it load for this user.
    logIn(email);

    PairedDevicesActivity screen = Robolectric.buildActivity(PairedDevicesActivity.class,
        new Intent(app, PairedDevicesActivity.class)).setup().get();
    ViewGroup list = screen.findViewById(R.id.rv_apd_devices);
    // Polls for up to 400 rounds of 25 ms, about 10 seconds, until two rows show; the exact count
    // is asserted afterwards, so a third row would still fail.
    for (int i = 0; i < 400 && list.getChildCount() < 2; i++) {
      idle();
      Thread.sleep(25);
    }
    assertEquals(2, list.getChildCount());
    assertEquals("CASIO", ((TextView) list.getChildAt(0).findViewById(R.id.tv_ipd_manufacturer)).getText().toString());
    assertEquals("WSD-F20", ((TextView) list.getChildAt(0).findViewById(R.id.tv_ipd_model)).getText().toString());
    assertEquals("WSD-F30", ((TextView) list.getChildAt(1).findViewById(R.id.tv_ipd_model)).getText().toString());
  }

  /** A row of the PairedDevices table, as the pairing service leaves it once paired to a user. */
  private static void device(String manufacturer, String model, String userId) throws Exception {
    // userId is written in Parse's pointer form to the _User class, so the row links to the user
    // object.
    rest("/classes/PairedDevices", "{\"manufacturer\":\"" + manufacturer + "\",\"model\":\"" + model
        + "\",\"userId\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + userId + "\"}}");
  }

  /** Logs in through the app's own UserService. */
  private void logIn(String email) throws Exception {
    UserService users = app.getComponent().getUserService();
    // Collects whichever callback answers; the first entry decides the outcome.
    final List<Object> outcome = new ArrayList<>();
    users.logIn(email, "secret1", new UserService.AuthCallback() {
      @Override public void onSuccess(UserProfile profile) { outcome.add(profile); }
      @Override public void onError(UserServiceException error) { outcome.add(error); }
    });
    // Up to about 10 seconds of polling for the callback.
    for (int i = 0; i < 400 && outcome.isEmpty(); i++) {
      idle();
      Thread.sleep(25);
    }
    // On failure the message shows what came back, whether an error or nothing.
    assertTrue("login answered: " + outcome, !outcome.isEmpty() && outcome.get(0) instanceof UserProfile);
  }

  /** Creates an object through the server's REST API with the master key; gives its id. */
  private static String rest(String path, String body) throws Exception {
    // A POST to the path creates an object; the headers give the application id and master key.
    HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse" + path).openConnection();
    connection.setRequestMethod("POST");
    connection.setRequestProperty("X-Parse-Application-Id", "skitracks-local");
    connection.setRequestProperty("X-Parse-Master-Key", "skitracks-master-key");
    connection.setRequestProperty("Content-Type", "application/json");
    // Needed so the request body can be written.
    connection.setDoOutput(true);
    try (OutputStream out = connection.getOutputStream()) {
      out.write(body.getBytes("UTF-8"));
    }
    // The \A delimiter makes next() read the whole response as one token. getInputStream throws on
    // an HTTP error status, which fails the test.
    try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
      return new JSONObject(scanner.next()).getString("objectId");
    }
  }
}
