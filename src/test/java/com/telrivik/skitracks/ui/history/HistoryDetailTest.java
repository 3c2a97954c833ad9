/*
 * Opens a stored track's detail screen through its intent factory and checks the shown statistics,
 * sharing and recreation. Before each test a single finished track with hand-set metrics and five
 * locations is stored, so every displayed value traces to a number set there. Sharing writes a
 * file in the background before starting a chooser, so sent polls for it. Without the storage
 * permission, share first asks for it and continues once it is granted.
 */
package com.telrivik.skitracks.ui.history;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.TextView;

import com.telrivik.skitracks.AppTestCase;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.dataobjects.CCTrackLocation;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A stored track's detail screen, opened as the track list opens it, and its share action. */
public class HistoryDetailTest extends AppTestCase {
  private CCTrack track;

  @Before
  public void storeTrack() {
    LocalTrackStorage storage = app.getComponent().getLocalTrackStorage();
    // insertTrack returns the stored track, which is changed below and written back by
    // updateTrack.
    track = storage.insertTrack(CCTrack.Companion.createNew());
    track.setName("Sunday laps");
    // Start and finish are in seconds, one hour apart, matching the 3600 s duration.
    track.setStartDate(1700000000);
    track.setFinishDate(1700003600);
    track.setDuration(3600);
    track.getTrackMetrics().setMaxDescentSpeed(15);
    track.getTrackMetrics().setDistance(1234.5);
    track.getTrackMetrics().setVerticalLoss(130);
    track.getTrackMetrics().setMaxAltitude(1600);
    track.getTrackMetrics().setMinAltitude(1480);
    track.getTrackMetrics().setDescents(3);
    // The metrics are saved separately from the track itself.
    storage.saveTrackMetrics(track.getTrackMetrics());
    for (int i = 0; i < 5; i++) {
      // Five locations 600 s apart, each 30 m lower, from 1600 m down to 1480 m.
      storage.saveTrackLocation(track, new CCTrackLocation(0, 1700000000 + 600 * i, 46.5 + 0.001 * i, 7.25, 1600 - 30 * i, 10, 180, 5, 5));
    }
    storage.updateTrack(track);
    storage.finishTrack(track);
  }

  private ActivityController<HistoryDisplayActivity> open() {
    return Robolectric.buildActivity(HistoryDisplayActivity.class,
        HistoryDisplayActivity.HistoryDisplayIntentFactory.createIntent(app, track.getId(), track.getName())).setup();
  }

  private static String text(HistoryDisplayActivity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  @Test
  public void detailShowsTheTracksStatistics() {
    HistoryDisplayActivity activity = open().get();
    idle();
    assertEquals("Sunday laps", activity.getSupportActionBar().getTitle().toString());
    assertEquals("54.0", text(activity, R.id.tv_sf_max_speed_value));   // 15 m/s
    // 1234.5 m is shown in km with one decimal, 1.2.
    assertEquals("1.2", text(activity, R.id.tv_sf_distance_total_value));
    assertEquals("130", text(activity, R.id.tv_sf_vertical_value));
    assertEquals("1600", text(activity, R.id.tv_sf_altitude_value));     // titled max altitude
    assertEquals("1480", text(activity, R.id.tv_sf_altitude_max_value)); // titled min
    assertEquals("120", text(activity, R.id.tv_sf_altitude_min_value));  // titled delta
    // The run count shows the three descents.
    assertEquals("3", text(activity, R.id.tv_sf_run_count));
    // 3600 s is shown as 01:00:00.
    assertEquals("01:00:00", text(activity, R.id.tv_sf_duration_value));
  }

  @Test
  public void shareHandsGpxKmzAndSkizFilesOfTheTrack() throws Exception {
    // Granted up front, so share goes straight to its option dialog.
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    HistoryDisplayActivity activity = open().get();
    String[] types = {"application/vnd.google-earth.kmz", "application/gpx+xml", "application/skiz"};
    for (int option = 1; option <= 3; option++) {   // no Facebook: Photos, KMZ, GPX, SKIZ
      activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));
      idle();
      // Each pass picks one option in the share dialog just opened.
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
      Intent send = sent(activity);
      assertEquals(types[option - 1], send.getType());
      // The subject starts with the track's name followed by a space.
      assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Sunday laps "));
      Uri file = (Uri) send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
      try (InputStream in = app.getContentResolver().openInputStream(file)) {
        // The first attached file opens and is not empty.
        assertTrue(in.read(new byte[64]) > 0);
      }
    }
  }

  /** The chooser the share started, once the file has been written in the background. */
  private static Intent sent(HistoryDisplayActivity activity) throws InterruptedException {
    // Up to 200 tries, 25 ms apart, for about 5 s; the outer intent must be a chooser, and the
    // send intent wrapped in it is returned.
    for (int i = 0; i < 200; i++) {
      idle();
      Intent chooser = shadowOf(activity).getNextStartedActivity();
      if (chooser != null) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
      }
      Thread.sleep(25);
    }
    throw new AssertionError("nothing shared");
  }

  @Test
  public void shareAsksForStorageAndGoesOnOnceGranted() {
    HistoryDisplayActivity activity = open().get();
    activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));
    // Without the permission, share asks for it with request code 633.
    assertEquals(633, shadowOf(activity).getLastRequestedPermission().requestCode);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // The result is passed in here as the system would pass it after the user allows the request.
    activity.onRequestPermissionsResult(633, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_GRANTED});
    idle();
    assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    // Once granted, share goes on to show its option dialog.
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
  }

  @Test
  public void recreatedDetailKeepsOneStatisticsFragment() {
    ActivityController<HistoryDisplayActivity> controller = open();
    controller.recreate();
    idle();
    HistoryDisplayActivity activity = controller.get();
    // After recreation only one fragment exists, so a restored fragment and a new one are not both
    // added.
    assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    // The recreated screen still shows the track's 54.0 km/h.
    assertEquals("54.0", text(activity, R.id.tv_sf_max_speed_value));
  }
}
