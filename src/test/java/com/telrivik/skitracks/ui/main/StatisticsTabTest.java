/*
 * Records a track from twenty simulated GPS fixes and checks that the statistics tab's text views
 * match the track's metrics. There are twelve fixes climbing and eight descending. feed() sends
 * the fixes one at a time through the shadow LocationManager, waiting until the track has grown
 * and then advancing the shared position, altitude and time. waitFor polls with idle() because
 * both the recording and the screen update asynchronously.
 */
package com.telrivik.skitracks.ui.main;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.telrivik.skitracks.AppTestCase;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.dataobjects.CCTrackMetrics;
import com.telrivik.skitracks.recording.LocationTrackingService;
import com.telrivik.skitracks.recording.RecordingController;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's statistics tab while a recording is fed by the device's location fixes. */
public class StatisticsTabTest extends AppTestCase {
  private MainActivity activity;
  /**
   * Fix times start a second ahead of now and step 10 s per fix.
   */
  private long time = System.currentTimeMillis() + 1000;
  /**
   * north is metres moved north of 46°N 7°E; altitude starts at 1500 m.
   */
  private double north = 0, altitude = 1500;

  @Test
  public void statisticsFollowFixes() {
    readyToRecord(app);
    activity = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class)).setup().get();
    RecordingController recorder = app.getComponent().getRecordingController();

    // The floating button starts recording, and Robolectric only records the service start it
    // causes, so the test builds LocationTrackingService from that intent and runs its start
    // command itself.
    activity.findViewById(R.id.fab_controls).performClick();
    idle();
    Robolectric.buildService(LocationTrackingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    // The climb steps are 25 m every 10 s, which matches the 2.5 m/s speed given with each fix.
    for (int i = 0; i < 12; i++) feed(25, 10, 2.5f);   // up the lift
    for (int i = 0; i < 8; i++) feed(-80, -30, 8.5f);  // down the run
    // All twenty fixes must be in the track before the metrics are read.
    waitFor(() -> recorder.getCurrentTrack().getTrackSegment().getLocations().size() == 20);
    CCTrackMetrics metrics = recorder.getCurrentTrack().getTrackMetrics();
    // 8.5 m/s down the run is 30.6 km/h; the screen follows the metrics within 300 ms
    waitFor(() -> text(R.id.tv_sf_max_speed_value).equals("30.6")
        && text(R.id.tv_sf_distance_total_value).equals(String.format("%.1f", metrics.getDistance() / 1000)));

    // Distances are shown in km to one decimal and vertical metres as whole numbers, so the
    // expected text is computed from the metrics in the same way rather than written out.
    assertEquals(String.format("%.1f", metrics.getDistanceAscended() / 1000), text(R.id.tv_sf_ascent_distance_value));
    assertEquals(String.format("%.0f", metrics.getVerticalLoss()), text(R.id.tv_sf_vertical_value));
    assertEquals(String.format("%.0f", metrics.getVerticalGain()), text(R.id.tv_sf_vertical_ascent_value));
    // Each fix takes the altitude before it changes: the climb gives 1500 to 1610, the first down
    // fix 1620 (the top), and the descent falls 30 m a fix to 1410 at the eighth, so these are the
    // extremes.
    assertEquals("1620", text(R.id.tv_sf_altitude_max_value));
    assertEquals("1410", text(R.id.tv_sf_altitude_min_value));
    assertEquals("1", text(R.id.tv_sf_run_count));
    assertEquals(1.0f, activity.findViewById(R.id.tv_sf_speed_kmh).getAlpha(), 0);
  }

  private String text(int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private void feed(double dNorth, double dAltitude, float speed) {
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    // Metres north become degrees of latitude at 111195 m per degree; longitude stays fixed, so
    // all movement is north or south.
    fix.setLatitude(46.0 + north / 111195.0);
    fix.setLongitude(7.0);
    fix.setAltitude(altitude);
    fix.setSpeed(speed);
    fix.setAccuracy(5f);
    fix.setTime(time);
    RecordingController recorder = app.getComponent().getRecordingController();
    // The count before this fix lets the wait below tell when this very fix has been recorded.
    int count = recorder.getCurrentTrack().getTrackSegment().getLocations().size();
    shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
    waitFor(() -> recorder.getCurrentTrack().getTrackSegment().getLocations().size() > count); // a fix at a time, as the device gives them
    north += dNorth;
    altitude += dAltitude;
    time += 10_000;
  }

  /**
   * Polls up to 200 times, 25 ms apart (about 5 s), calling idle() between checks, then asserts
   * once more so that a condition never met fails the test. The interruption is rethrown as an
   * AssertionError because waitFor declares no checked exception.
   */
  private static void waitFor(BooleanSupplier condition) {
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      idle();
      try {
        Thread.sleep(25);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    assertTrue(condition.getAsBoolean());
  }
}
