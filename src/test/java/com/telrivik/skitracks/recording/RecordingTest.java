/*
 * Drives recording through the main screen's floating buttons and checks what the app keeps:
 * recorder state, stored fixes, metrics, lift and run sections, the ongoing notification and the
 * pause warnings. Each test launches MainActivity, then clicks with clickFab, which has
 * serviceFollows build, create or destroy LocationTrackingService from the start and stop intents
 * the app recorded. Fixes come from feed, whose position, altitude and clock carry over between
 * calls, so lift and run segments join into one path. waitForFixes polls until the fixes appear
 * both in memory and in the database, and the teardown destroys a service still left in the
 * foreground.
 */
package com.telrivik.skitracks.recording;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.telrivik.skitracks.AppTestCase;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.dataobjects.CCTrackMetrics;
import com.telrivik.skitracks.dataobjects.CCTrackSection;
import com.telrivik.skitracks.dataobjects.WinterActivityType;
import com.telrivik.skitracks.ui.history.HistoryDisplayActivity;
import com.telrivik.skitracks.ui.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recording from the main screen's buttons, with fixes fed through the device's LocationManager. */
public class RecordingTest extends AppTestCase {
  private MainActivity activity;
  private RecordingController recorder;
  /**
   * Last service built by serviceFollows; stays null in a test that never starts one.
   */
  private ServiceController<LocationTrackingService> service;
  /**
   * Timestamp of the last fed fix; starts at the wall clock and feed adds 10 s per fix.
   */
  private long time;

  @Before
  public void launch() {
    readyToRecord(app);
    // Launch intent shaped like a launcher tap, so MainActivity starts as it would from the home
    // screen.
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
    activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    recorder = app.getComponent().getRecordingController();
    time = System.currentTimeMillis();
  }

  @After
  public void stopTracking() {
    // Skips the teardown when no service was built or it has already left the foreground.
    if (service != null && !shadowOf(service.get()).isForegroundStopped()) {
      service.destroy();
    }
  }

  @Test
  public void fabStartsRecordingAndStoresFixes() {
    clickFab();
    assertEquals(RecordingState.RECORDING, recorder.getStateSubject().getValue());
    // Five lift fixes run from 1510 m to 1550 m, so the altitude spread checked below is 40 m.
    lift(5);
    waitForFixes(5);
    CCTrack track = recorder.getCurrentTrack();
    assertEquals(5, app.getDataStore().loadSegmentLocations(track.getTrackSegment()).size());
    assertEquals(40.0, track.getTrackMetrics().getMaxAltitude() - track.getTrackMetrics().getMinAltitude(), 0.01);
  }

  @Test
  public void pauseStopsTheGpsAndResumeGoesOn() {
    clickFab();
    lift(5);
    waitForFixes(5);
    clickFab();
    assertEquals(RecordingState.PAUSED, recorder.getStateSubject().getValue());
    CCTrack track = recorder.getCurrentTrack();
    // Five fixes 25 m apart make four steps, so the distance is 100 m.
    assertEquals(100, app.getDataStore().loadMetrics(track).getDistance(), 1);
    lift(2); // while paused: nobody listens
    clickFab();
    assertEquals(RecordingState.RECORDING, recorder.getStateSubject().getValue());
    lift(3);
    // Five fixes before the pause and three after make eight; the two fed while paused are not
    // counted.
    waitForFixes(8);
    // Resuming continues the same track rather than starting a new one.
    assertEquals(track.getId(), recorder.getCurrentTrack().getId());
    assertEquals(8, app.getDataStore().loadSegmentLocations(track.getTrackSegment()).size());
  }

  @Test
  public void saveLeavesFinishedTrackWithMetricsAndSections() {
    clickFab();
    // Each lap is 12 lift fixes, 120 m up, and 4 run fixes, 120 m down, so a lap ends at the
    // altitude it began; two laps give 32 fixes.
    for (int lap = 0; lap < 2; lap++) { // from the valley up to the same top and back down, twice
      lift(12);
      run(4);
    }
    waitForFixes(32);
    // Save is used only after the pause, and positive confirms its dialog.
    clickFab(); // pause
    activity.findViewById(R.id.fab_save).performClick();
    positive();

    List<CCTrack> history = app.getDataStore().loadTracks(false);
    assertEquals(1, history.size());
    CCTrackMetrics metrics = history.get(0).getTrackMetrics();
    assertEquals(2, metrics.getAscents());
    assertEquals(2, metrics.getDescents());
    // Both maxima are the speeds feed puts on run and lift fixes.
    assertEquals(8.5, metrics.getMaxSpeed(), 0.01);
    assertEquals(2.5, metrics.getMaxAscentSpeed(), 0.01);
    // a lap is 11 lift steps of 25 m and 3 run steps of 80 m; the step from the top to the first run fix is in neither section
    assertEquals(2 * (11 * 25 + 3 * 80), metrics.getDistance(), 2);
    // The fixes climb from 1510 m to 1620 m and then from 1500 m to 1620 m, 230 m in all; each run
    // drops 120 m, 240 m in all; the tolerances allow for steps at section borders.
    assertEquals(230, metrics.getVerticalGain(), 10);
    assertEquals(240, metrics.getVerticalLoss(), 40);
    // 32 fixes 10 s apart span 310 s, from the first fix to the last.
    assertEquals(metrics.getDistance() / 310, metrics.getAverageSpeed(), 0.01);
    assertEquals(2.5, metrics.getAverageAscentSpeed(), 0.01);
    assertEquals(8.5, metrics.getAverageDescentSpeed(), 0.01);
    List<CCTrackSection> sections = history.get(0).getTrackSegment().getSections();
    // The laps split into four sections that alternate lift, run, lift, run.
    assertEquals(4, sections.size());
    for (int i = 0; i < 4; i++) {
      assertEquals(i % 2 == 0 ? WinterActivityType.WINTER_SKI_LIFT : WinterActivityType.WINTER_SKI_RUN, sections.get(i).getType());
    }
    // Opens the saved track's detail screen, which must show the two runs.
    HistoryDisplayActivity detail = Robolectric.buildActivity(HistoryDisplayActivity.class,
        HistoryDisplayActivity.HistoryDisplayIntentFactory.createIntent(app, history.get(0).getId(), history.get(0).getName())).setup().get();
    idle();
    assertEquals("2", ((TextView) detail.findViewById(R.id.tv_sf_run_count)).getText().toString());
    assertEquals(RecordingState.STOPPED, recorder.getStateSubject().getValue());
    // After saving, the recorder holds a fresh track and is stopped.
    assertTrue(recorder.getCurrentTrack().getId() != history.get(0).getId());
  }

  @Test
  public void clearDiscardsTheTrack() {
    clickFab();
    lift(3);
    waitForFixes(3);
    clickFab();
    int id = recorder.getCurrentTrack().getId();
    activity.findViewById(R.id.fab_clear).performClick();
    positive();
    // 203 is the id the notification test reads the ongoing notification from; after a clear it is
    // gone.
    assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(203));
    assertTrue(app.getDataStore().loadTracks(false).isEmpty());
    // The cleared track drops out of loadTracks(false) but is still listed by loadTracks(true).
    assertEquals(id, app.getDataStore().loadTracks(true).get(0).getId());
    assertEquals(RecordingState.STOPPED, recorder.getStateSubject().getValue());
    assertTrue(recorder.getCurrentTrack().getId() != id);
  }

  @Test
  public void ongoingNotificationShowsWhileRecording() {
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    clickFab();
    Notification shown = shadowOf(manager).getNotification(203);
    assertNotNull(shown);
    assertEquals("Ski Tracks - Recording", shown.extras.getString(Notification.EXTRA_TITLE));
    // The recording notification must carry the ongoing flag.
    assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    clickFab();
    Notification paused = shadowOf(manager).getNotification(203);
    assertEquals("Ski Tracks - Paused", paused.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Resume", paused.actions[0].title.toString());
    // the host hands the action's broadcast to the app's receiver
    new NotificationReceiver().onReceive(app, shadowOf(paused.actions[0].actionIntent).getSavedIntent());
    idle();
    // The receiver asks for the service to start again, and serviceFollows builds it.
    serviceFollows();
    assertEquals(RecordingState.RECORDING, recorder.getStateSubject().getValue());
    assertEquals("Ski Tracks - Recording", shadowOf(manager).getNotification(203).extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void lowBatteryPausesWithTheWarningAndWarnsAgainAfterResume() {
    clickFab();
    // Level 12 with EXTRA_PLUGGED 0, so the device is on battery.
    battery(12);
    serviceFollows();
    assertEquals(RecordingState.PAUSED, recorder.getStateSubject().getValue());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.tracking_forcefully_paused_title), shadowOf(dialog).getTitle().toString());
    lift(2); // while paused: nobody listens
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Resume on the still-low battery
    idle();
    serviceFollows();
    assertEquals(RecordingState.RECORDING, recorder.getStateSubject().getValue());
    // Resuming while still low brings no second dialog.
    assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    lift(1);
    waitForFixes(1);
    // The level rises to 60 and falls to 8, so the low-battery warning fires again with a new
    // dialog.
    battery(60);
    battery(8);
    serviceFollows();
    assertEquals(RecordingState.PAUSED, recorder.getStateSubject().getValue());
    assertTrue(ShadowAlertDialog.getLatestAlertDialog() != dialog);
  }

  @Test
  public void recordingStartedOnALowBatteryGoesOnWithoutTheWarning() {
    // The level is already low before recording starts, so no pause and no dialog follow.
    battery(12);
    clickFab();
    assertEquals(RecordingState.RECORDING, recorder.getStateSubject().getValue());
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void gpsTurnedOffPausesWithTheWarning() throws InterruptedException {
    clickFab();
    shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    // Polls at most 100 times, 20 ms apart, until the state turns paused.
    for (int i = 0; i < 100 && recorder.getStateSubject().getValue() != RecordingState.PAUSED; i++) {
      Thread.sleep(20); // the tracker hears of it on its location thread
      idle();
    }
    serviceFollows();
    assertEquals(RecordingState.PAUSED, recorder.getStateSubject().getValue());
    assertEquals(app.getString(R.string.tracking_gps_stopped), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    lift(2);
    // Fixes fed after the GPS pause are not stored, so the segment stays empty.
    assertEquals(0, app.getDataStore().loadSegmentLocations(recorder.getCurrentTrack().getTrackSegment()).size());
  }

  @Test
  public void barometerOfAServiceStartedTwiceListensOnce() {
    // A pressure sensor lets the service open a barometer listener.
    shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
    clickFab();
    long threads = sensorThreads();
    // A second start command to the same service must not add a listener thread.
    service.startCommand(0, 2);
    assertEquals(threads, sensorThreads());
  }

  private static long sensorThreads() {
    // Counts live threads whose names end in "-thread"; only the difference between two counts is
    // checked.
    return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().endsWith("-thread") && t.isAlive()).count();
  }

  @Test
  public void rawOutputThatCannotBeWrittenLeavesTheFixesRecorded() throws Exception {
    // Turns on raw data output for this test.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("test_raw_data_output", true).commit();
    File rawDir = new File(app.getRawDir());
    rawDir.getParentFile().mkdirs();
    // A plain file sits at the raw folder's path, so that folder cannot be created.
    assertTrue(rawDir.createNewFile()); // a file where the folder should be
    clickFab();
    lift(3);
    // waitForFixes asserts the count, so the test passes only if all three fixes are recorded
    // despite the raw output.
    waitForFixes(3);
  }

  /** Clicks the record/pause button and starts or stops the tracking service as the host would. */
  private void clickFab() {
    activity.findViewById(R.id.fab_controls).performClick();
    idle();
    serviceFollows();
  }

  private void serviceFollows() {
    Intent started;
    // Drains the recorded start intents; the first one naming LocationTrackingService is built,
    // created and given start id 1, and the return skips the stop check.
    while ((started = shadowOf(app).getNextStartedService()) != null) {
      // An intent without a component counts as no match instead of throwing.
      if (LocationTrackingService.class.getName().equals(started.getComponent() == null ? null : started.getComponent().getClassName())) {
        service = Robolectric.buildService(LocationTrackingService.class, started).create().startCommand(0, 1);
        return;
      }
    }
    // Without a start, a recorded stop destroys the last service built.
    if (shadowOf(app).getNextStoppedService() != null) {
      service.destroy();
    }
  }

  private void positive() {
    // The cast assumes the newest dialog is a MaterialDialog, as save and clear show.
    MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
    DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
    idle();
  }

  private void battery(int level) {
    // A sticky broadcast stays on hand for receivers registered later as well.
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
    idle();
  }

  /** Straight up the hill northwards: 25 m and 10 m higher every 10 s. */
  private void lift(int fixes) {
    // Speed 2.5 m/s matches 25 m in 10 s.
    for (int i = 0; i < fixes; i++) feed(25, 10, 2.5f);
  }

  /** Back down southwards: 80 m and 30 m lower every 10 s. */
  private void run(int fixes) {
    // The 8.5 m/s speed is the value the run speed assertions read back.
    for (int i = 0; i < fixes; i++) feed(-80, -30, 8.5f);
  }

  /**
   * Instance fields, so JUnit resets the walk for each test.
   */
  private double north = 0, altitude = 1500;

  private void feed(double dNorth, double dAltitude, float speed) {
    north += dNorth;
    altitude += dAltitude;
    time += 10_000;
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    // Turns metres north into degrees of latitude from a fixed start.
    fix.setLatitude(46.0 + north / 111195.0);
    fix.setLongitude(7.0);
    fix.setAltitude(altitude);
    fix.setSpeed(speed);
    // Bearing 0 while climbing north, 180 on the way back south.
    fix.setBearing(dNorth > 0 ? 0 : 180);
    fix.setAccuracy(5f);
    fix.setTime(time);
    // Size before the fix, so the wait below expects exactly one more.
    int count = recorder.getCurrentTrack().getTrackSegment().getLocations().size();
    shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
    // Fixes fed while not recording are not waited for, since none would arrive.
    if (recorder.getStateSubject().getValue() == RecordingState.RECORDING) {
      waitForFixes(count + 1); // a fix at a time, as the device gives them
    }
  }

  /** Waits for the io thread to have recorded the fixes, in memory and in the database. */
  private void waitForFixes(int count) {
    // At most 800 polls 25 ms apart, about 20 s; both the in-memory list and the database must
    // reach the count.
    for (int i = 0; i < 800 && (recorder.getCurrentTrack().getTrackSegment().getLocations().size() < count
        || app.getDataStore().loadSegmentLocations(recorder.getCurrentTrack().getTrackSegment()).size() < count); i++) {
      idle();
      try {
        Thread.sleep(25);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    // A timeout shows up here as a count mismatch; more fixes than expected fail it too.
    assertEquals(count, recorder.getCurrentTrack().getTrackSegment().getLocations().size());
  }
}
