/*
 * Exercises MainActivity started from a launcher-style intent. The edit toolbar action round-trips
 * through TrackDetailsActivity with request 124. The camera action asks for CAMERA (312), then
 * WRITE_EXTERNAL_STORAGE (313), before firing an image capture with request 432. Each drawer item
 * must start its own screen. Robolectric's shadows stand in for the system: the test grants
 * permissions, registers a fake camera app, writes the JPEG itself to the capture URI and feeds
 * results back with receiveResult. launch() runs before every test and empties the
 * started-activity queue, so each getNextStartedActivity sees only what that test triggered.
 */
package com.telrivik.skitracks.ui.main;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;
import com.telrivik.skitracks.AppTestCase;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.about.AboutActivity;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.dataobjects.CCTrackPhoto;
import com.telrivik.skitracks.details.TrackDetailsActivity;
import com.telrivik.skitracks.gps.info.GPSInfoActivity;
import com.telrivik.skitracks.history.HistorySelectionActivity;
import com.telrivik.skitracks.onboarding.UserOnboardingActivity;
import com.telrivik.skitracks.photos.PhotoActivity;
import com.telrivik.skitracks.settings.SettingsActivity;
import com.telrivik.skitracks.tools.ToolsActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's toolbar actions and drawer, from the app's start. */
public class MainScreenTest extends AppTestCase {
  /**
   * Built afresh by launch() before each test, so the tests share no activity.
   */
  private MainActivity activity;

  @Before
  public void launch() {
    // setup() takes the activity through create, start, resume and visible, so the toolbar and
    // drawer exist when the test begins.
    activity = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class)).setup().get();
    idle();
    shadowOf(activity).clearNextStartedActivities(); // the import folder's storage request at start
  }

  @Test
  public void editActionSavesNameAndToolbarShowsIt() {
    // RoboMenuItem supplies a menu item that carries only the id, so the handler is called without
    // inflating or tapping the toolbar.
    activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
    ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(124, edit.requestCode);
    // Read now so that the saved name can be looked up in the data store by this id after the
    // edit.
    int trackId = app.getComponent().getRecordingController().getCurrentTrack().getId();

    // The details screen is built from the very intent MainActivity started, so it receives
    // whatever extras MainActivity put there for the current track.
    TrackDetailsActivity details = Robolectric.buildActivity(TrackDetailsActivity.class, edit.intent).setup().get();
    ((EditText) details.findViewById(R.id.et_tda_name)).setText("Powder morning");
    details.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
    assertTrue(details.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());

    // The name is already stored before MainActivity gets the result, so the toolbar title checked
    // below must reflect the save.
    assertEquals("Powder morning", app.getDataStore().findTrackById(trackId).getName());
    shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(details).getResultIntent());
    idle();
    assertEquals("Powder morning", activity.getSupportActionBar().getTitle().toString());
  }

  @Test
  public void cameraActionAsksBothPermissionsThenStoresPhotoRow() throws Exception {
    // Without an activity that resolves ACTION_IMAGE_CAPTURE, the camera action starts nothing, as
    // the third test shows.
    addCameraApp();

    activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_camera));
    // grant() checks each request as it comes: CAMERA with 312 first, and only after that grant
    // does the storage request with 313 follow.
    grant(Manifest.permission.CAMERA, 312);
    grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, 313);

    ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
    assertEquals(432, capture.requestCode);
    // The camera app writes its picture where the intent says
    Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    // try-with-resources closes the stream, so the whole JPEG is written before the result is
    // delivered; any small valid bitmap will do.
    try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
      Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    // RESULT_OK with null data: the activity has to find the picture at the output URI it chose
    // itself, not in a returned intent.
    shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
    idle();

    CCTrack track = app.getComponent().getRecordingController().getCurrentTrack();
    List<CCTrackPhoto> photos = app.getDataStore().loadPhotosForTrack(track);
    assertEquals(1, photos.size());
    // The row stores only a name, and the check just requires the URI's last path segment to end
    // with it.
    assertTrue(output.getLastPathSegment().endsWith(photos.get(0).getImage()));
  }

  @Test
  public void deniedCameraOrCancelledPhotoStoresNothing() {
    activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_camera));
    // Denying CAMERA leaves 312 as the last request, so no storage request followed and no capture
    // was started.
    activity.onRequestPermissionsResult(312, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals(312, shadowOf(activity).getLastRequestedPermission().requestCode);
    assertNull(shadowOf(activity).getNextStartedActivityForResult());

    // granted, but no camera app on the device
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // With both permissions already held, the action goes straight to the camera, but with no app
    // resolving the capture intent it starts nothing.
    activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_camera));
    assertNull(shadowOf(activity).getNextStartedActivityForResult());

    // the user backs out of the camera
    addCameraApp();
    // A camera now resolves, so a capture intent is started; returning RESULT_CANCELED for it must
    // leave the current track with no photo row.
    activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_camera));
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    idle();
    assertEquals(0, app.getDataStore().loadPhotosForTrack(app.getComponent().getRecordingController().getCurrentTrack()).size());
  }

  /**
   * Registers a made-up activity for ACTION_IMAGE_CAPTURE with the shadow package manager, so the
   * camera action finds an app to start; the package and class names are arbitrary.
   */
  private void addCameraApp() {
    ResolveInfo camera = new ResolveInfo();
    camera.activityInfo = new ActivityInfo();
    camera.activityInfo.packageName = "camera.app";
    camera.activityInfo.name = "camera.app.Capture";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
  }

  private void grant(String permission, int requestCode) {
    // Checks that the activity's latest request is exactly this permission with this code, which
    // pins the order of requests. It then grants the permission in the shadow app, so later
    // permission checks pass, and delivers the grant to the activity's callback.
    assertEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    assertEquals(requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
    shadowOf(app).grantPermissions(permission);
    activity.onRequestPermissionsResult(requestCode, new String[] {permission}, new int[] {PackageManager.PERMISSION_GRANTED});
  }

  @Test
  public void eachDrawerItemOpensItsScreen() {
    NavigationView drawer = activity.findViewById(R.id.nav_view);
    // The nav_test item must not be in the drawer menu at all.
    assertNull(drawer.getMenu().findItem(R.id.nav_test));
    // Each row pairs a drawer item id with the activity class it must start.
    Object[][] targets = {
        {R.id.nav_history, HistorySelectionActivity.class}, {R.id.nav_settings, SettingsActivity.class},
        {R.id.nav_photos, PhotoActivity.class}, {R.id.nav_about, AboutActivity.class},
        {R.id.nav_gps, GPSInfoActivity.class}, {R.id.nav_tools, ToolsActivity.class},
        {R.id.nav_user_state, UserOnboardingActivity.class}};
    // Each item is tapped, the component of the started intent is checked, and that screen is then
    // built from the intent, so a screen that fails on launch also fails this test;
    // getNextStartedActivity removes each intent, so items do not see one another's.
    for (Object[] target : targets) {
      drawer.getMenu().performIdentifierAction((Integer) target[0], 0);
      Intent started = shadowOf(activity).getNextStartedActivity();
      assertEquals(new ComponentName(app, (Class<?>) target[1]), started.getComponent());
      Robolectric.buildActivity((Class<? extends Activity>) target[1], started).setup();
    }
    idle();
  }
}
