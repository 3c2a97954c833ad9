/*
 * Drives the phone app and the watch screen together in one Robolectric process. The phone records
 * from simulated GPS locations, the wearable data layer carries its figures to WearActivity, and
 * taps on the watch go back as messages that change RecordingController's state. feed injects one
 * location and waits until the track has stored it. trackingServiceFollows plays the system's part
 * by creating or destroying LocationTrackingService as the app starts or stops it. waitFor polls
 * the main looper until the watch text or recorder state catches up. The fields keep the
 * controllers so that leave can tear down whatever a test built and delete the data items the link
 * wrote.
 */
package com.telrivik.skitracks.appwear;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.telrivik.skitracks.AppTestCase;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.WearActivity;
import com.telrivik.skitracks.dataobjects.CCTrackMetrics;
import com.telrivik.skitracks.ui.analysis.CCAnalysisSection;
import com.telrivik.skitracks.utils.SectionBuilder;
import com.telrivik.skitracks.recording.LocationTrackingService;
import com.telrivik.skitracks.recording.RecordingController;
import com.telrivik.skitracks.recording.RecordingState;
import com.telrivik.skitracks.settings.SettingsActivity;
import com.telrivik.skitracks.ui.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone records, the watch screen shows it, and the watch's buttons drive the phone's recording. */
public class WearLinkTest extends AppTestCase {
  /**
   * The app's single controller, taken from its component; the tests poll its state subject to see
   * what the watch's buttons did.
   */
  private RecordingController recorder;
  private ServiceController<SkiTracksWearableListenerService> listener;
  private ServiceController<LocationTrackingService> tracking;
  private ActivityController<WearActivity> watch;
  /**
   * Timestamp of the next location: it starts at real time and every feed moves it 10 s on, so
   * location times always increase.
   */
  private long time = System.currentTimeMillis();

  @Before
  public void launch() {
    readyToRecord(app);
    recorder = app.getComponent().getRecordingController();
    // Created before every test so that messages from the watch have a listener; only the restart
    // test also sends it a start command.
    listener = Robolectric.buildService(SkiTracksWearableListenerService.class).create();
  }

  @After
  public void leave() {
    // watch and tracking stay null in tests that never built them, hence the checks.
    if (watch != null) watch.pause().stop().destroy();
    if (tracking != null) tracking.destroy();
    listener.destroy();
    // Deletes every data item path the link wrote, so a value left by this test cannot satisfy the
    // next test's waitFor at once.
    for (String path : new String[] {"/skitracksnotif", "/metrics", "/units", "/activityrequireslift", "/location", "/lastrun"}) {
      Wearable.DataApi.deleteDataItems(null, PutDataMapRequest.create(path).getUri());
    }
    idle();
  }

  @Test
  public void watchShowsPhoneRecordingInPhoneUnits() {
    MainActivity phone = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The floating button starts the recording; the location service start it requests is only
    // queued until trackingServiceFollows runs it.
    phone.findViewById(R.id.fab_controls).performClick();
    trackingServiceFollows();
    // Positions are set first and the deltas applied afterwards, so these eight locations sit at
    // altitudes 1500 down to 1290 m and end the step at north −640 m and 1260 m.
    for (int i = 0; i < 8; i++) feed(-80, -30, 8.5f); // a ski run down: 640 m, 240 m lower, 8.5 m/s top
    feed(-15, 0, 1f);
    // The two slow locations sit at 1260 m and north −640 and −655 m, so the track spans 655 m and
    // 1500 − 1260 = 240 m of descent.
    feed(-15, 0, 1f); // slowly on at the bottom
    watch = Robolectric.buildActivity(WearActivity.class).setup();
    // Waits because the figures arrive through the data layer and its send throttle, not as soon
    // as the location is stored.
    waitFor(() -> text(R.id.tv_fs_verticalvalue).equals("240"));
    assertEquals("Recording", text(R.id.tv_fs_status));
    // 8.5 m/s × 3.6 = 30.6 km/h, and 655 m is shown as 0.7 km.
    assertEquals("30.6 km/h 0.7 (km) (m)", text(R.id.tv_fs_maxspeedvalue) + " " + text(R.id.tv_fs_maxspeedunit) + " " + text(R.id.tv_fs_distancevalue) + " "
        + text(R.id.tv_fs_distanceunit) + " " + text(R.id.tv_fs_verticalunit));
    // The watch's duration is parsed to seconds; the 1.5 s margin allows for whole-second display
    // and for the moment between reading the two sides.
    assertEquals(recorder.getElapsedSince(new Date()), seconds(text(R.id.tv_fs_duration)), 1.5);

    // the phone's settings switched to imperial units
    PreferenceFragment settings = (PreferenceFragment) Robolectric.buildActivity(SettingsActivity.class).setup().get()
        .getFragmentManager().findFragmentById(android.R.id.content);
    ListPreference units = (ListPreference) settings.findPreference("unit_preference");
    // Calls the change listener first and sets the value only if the listener accepts it, because
    // setValue alone does not notify the listener that sends the new units on.
    if (units.getOnPreferenceChangeListener().onPreferenceChange(units, "Imperial")) units.setValue("Imperial"); // as its list dialog does
    waitFor(() -> text(R.id.tv_fs_distanceunit).equals("(mi)"));
    // 655 m ÷ 1609.344 ≈ 0.41 mi, shown as 0.4.
    waitFor(() -> text(R.id.tv_fs_distancevalue).equals("0.4")); // 655 m
    // 8.5 m/s ≈ 19.01 mph and 240 m ÷ 0.3048 ≈ 787 ft.
    assertEquals("19.0 mph 0.4 787 (ft)", text(R.id.tv_fs_maxspeedvalue) + " " + text(R.id.tv_fs_maxspeedunit) + " "
        + text(R.id.tv_fs_distancevalue) + " " + text(R.id.tv_fs_verticalvalue) + " " + text(R.id.tv_fs_verticalunit));

    // This location is again at 1260 m; it is fed after the units change so the altimeter page
    // gets a reading in feet.
    feed(-15, 0, 1f); // the next fix brings the altitude in feet
    swipe(0, -200);
    // Each upward drag moves the pager one page down.
    swipe(0, -200); // speed, then altimeter page
    // 1260 m ÷ 0.3048 ≈ 4134 ft is the minimum and current altitude; the maximum is 1500 m ≈ 4921
    // ft.
    waitFor(() -> text(R.id.tv_fa_current).equals("4134")); // 1260 m
    assertEquals("4921 4134 ft", text(R.id.tv_fa_max) + " " + text(R.id.tv_fa_min) + " " + text(R.id.tv_fa_currentunit));
  }

  @Test
  public void watchKeepsUpWithThePhoneAndShowsTheFinishedRun() {
    MainActivity phone = Robolectric.buildActivity(MainActivity.class).setup().get();
    phone.findViewById(R.id.fab_controls).performClick();
    trackingServiceFollows();
    watch = Robolectric.buildActivity(WearActivity.class).setup();
    // Lap 0 climbs from 1500 to 1610 m and runs down from 1620 to 1470 m. Lap 1 climbs from 1440
    // to 1550 m and has only three run locations, 1560 to 1500 m, before one slow location at 1470
    // m.
    for (int lap = 0; lap < 2; lap++) {
      for (int i = 0; i < 12; i++) feed(25, 10, 2.5f); // up the lift
      for (int i = 0; i < (lap == 0 ? 6 : 3); i++) feed(-80, -30, 8.5f); // down the run; the second just begun
    }
    feed(-15, 0, 1f); // slowly on
    CCTrackMetrics figures = recorder.getCurrentTrack().getTrackMetrics();
    // The expected values come from the phone's own metrics, so this checks the link and the
    // watch's rounding rather than the metrics math.
    waitFor(() -> text(R.id.tv_fs_verticalvalue).equals(String.format("%.0f", figures.getVerticalLoss())));
    // Speed goes from m/s to km/h (× 3.6) and distance from metres to km (÷ 1000), each with one
    // decimal as the watch shows them.
    assertEquals(String.format("%.1f %.1f", figures.getMaxDescentSpeed() * 3.6, figures.getDistanceDescended() / 1000),
        text(R.id.tv_fs_maxspeedvalue) + " " + text(R.id.tv_fs_distancevalue));
    swipe(0, -200);
    assertEquals(String.format("%.1f", figures.getAverageDescentSpeed() * 3.6), text(R.id.tv_fsp_avg));
    swipe(0, -200);
    // 1470 m is the altitude of the last slow location.
    waitFor(() -> text(R.id.tv_fa_current).equals("1470")); // the last fix
    assertEquals(String.format("%.0f %.0f", figures.getMaxAltitude(), figures.getMinAltitude()), text(R.id.tv_fa_max) + " " + text(R.id.tv_fa_min));
    swipe(0, -200);
    // The vertical page's top figure is expected to be the total gain and its bottom figure gain
    // plus loss.
    assertEquals(String.format("%.0f %.0f", figures.getVerticalGain(), figures.getVerticalGain() + figures.getVerticalLoss()),
        text(R.id.tv_fv_top) + " " + text(R.id.tv_fv_bottom));
    swipe(0, -200);
    // run 1, as the app's analysis measures it, not the run just begun
    CCAnalysisSection run1 = SectionBuilder.buildSections(recorder.getCurrentTrack(), recorder.getCurrentTrack().getTrackSegment().getSections(),
        recorder.getCurrentTrack().getLocations(), recorder.getCurrentTrack().getActivity()).get(1);
    // 30.6 is 8.5 m/s in km/h. Run 1's six locations, 80 m apart, span 400 m, shown as 0.4.
    assertEquals("Ski Run 1 30.6 0.4 " + String.format("%.0f", run1.metrics.getVerticalLoss()), text(R.id.tv_flr_last_run) + " "
        + text(R.id.tv_flr_max_speed) + " " + text(R.id.tv_flr_distance) + " " + text(R.id.tv_flr_vertical));
  }

  @Test
  public void watchButtonsDrivePhoneRecording() throws InterruptedException {
    watch = Robolectric.buildActivity(WearActivity.class).setup();
    // Waits until the watch shows the phone idle before pressing anything.
    waitFor(() -> text(R.id.tv_fa_status).equals("Stopped"));

    watch.get().findViewById(R.id.civ_fa_action).performClick();
    // The tap reaches the phone only through the wearable link, so the test polls the controller's
    // state instead of asserting at once.
    waitFor(() -> recorder.getStateSubject().getValue() == RecordingState.RECORDING);
    trackingServiceFollows();
    waitFor(() -> text(R.id.tv_fs_status).equals("Recording")); // the watch turned to its summary

    // A leftward drag moves to the action page; the rightward drag further down goes back to the
    // summary.
    swipe(-200, 0); // to the action page
    watch.get().findViewById(R.id.civ_fa_action).performClick();
    waitFor(() -> recorder.getStateSubject().getValue() == RecordingState.PAUSED);
    trackingServiceFollows();
    // Save only appears once the watch has learned that the phone paused.
    waitFor(() -> watch.get().findViewById(R.id.civ_fa_save).isShown());
    // A real 2 s wait: the duration check further down compares against wall-clock time, so the
    // pause must truly last for its exclusion to show.
    Thread.sleep(2000);

    watch.get().findViewById(R.id.civ_fa_action).performClick(); // resume
    waitFor(() -> recorder.getStateSubject().getValue() == RecordingState.RECORDING);
    trackingServiceFollows();
    swipe(200, 0);
    waitFor(() -> text(R.id.tv_fs_status).equals("Recording"));
    assertEquals(recorder.getElapsedSince(new Date()), seconds(text(R.id.tv_fs_duration)), 1.5); // the 2 s paused not counted

    swipe(-200, 0);
    // Pauses again; this time Save follows instead of resume.
    watch.get().findViewById(R.id.civ_fa_action).performClick();
    waitFor(() -> watch.get().findViewById(R.id.civ_fa_save).isShown());
    trackingServiceFollows();
    watch.get().findViewById(R.id.civ_fa_save).performClick();
    waitFor(() -> recorder.getStateSubject().getValue() == RecordingState.STOPPED);
    // One stored track shows that Save kept the recording rather than discarding it.
    assertEquals(1, app.getDataStore().loadTracks(false).size());
    waitFor(() -> text(R.id.tv_fa_status).equals("Stopped"));
  }

  @Test
  public void watchSaveWhileRecordingLetsThePhoneRecordAgain() {
    MainActivity phone = Robolectric.buildActivity(MainActivity.class).setup().get();
    phone.findViewById(R.id.fab_controls).performClick();
    trackingServiceFollows();
    feed(-80, -30, 8.5f);
    // the watch's Save, sent before the watch heard that the phone records again
    Wearable.MessageApi.sendMessage(null, Wearable.NodeApi.getConnectedNodes(null).await().getNodes().get(0).getId(), "/saverecording", null);
    trackingServiceFollows();
    assertEquals(RecordingState.STOPPED, recorder.getStateSubject().getValue());
    // Exactly one saved track: the stop did not write it twice.
    assertEquals(1, app.getDataStore().loadTracks(false).size());

    phone.findViewById(R.id.fab_controls).performClick();
    trackingServiceFollows();
    assertEquals(RecordingState.RECORDING, recorder.getStateSubject().getValue());
    feed(-80, -30, 8.5f);
    // The new recording's segment holds only the one location fed after the restart, so nothing
    // from the saved track carried over into it.
    assertEquals(1, app.getDataStore().loadSegmentLocations(recorder.getCurrentTrack().getTrackSegment()).size());
  }

  @Test
  public void listenerRestartedWithoutAnIntentCarriesOn() {
    // A null intent, as in a sticky restart, must not throw and must leave the controller stopped.
    listener.get().onStartCommand(null, 0, 1); // as the system restarts a sticky service
    assertEquals(RecordingState.STOPPED, recorder.getStateSubject().getValue());
  }

  /** The phone starts or stops its location service with the recording; the host runs it. */
  private void trackingServiceFollows() {
    idle();
    // Robolectric records startService calls instead of running them. Only the next queued start
    // is taken; a stop is looked at only when no start is waiting.
    Intent started = shadowOf(app).getNextStartedService();
    if (started != null) {
      // Flags 0 and start id 1.
      tracking = Robolectric.buildService(LocationTrackingService.class, started).create().startCommand(0, 1);
    } else if (shadowOf(app).getNextStoppedService() != null && tracking != null) {
      tracking.destroy();
      tracking = null;
    }
  }

  /**
   * Position and altitude for the next location; feed applies its deltas after sending, so each
   * call's deltas shape the following location.
   */
  private double north = 0, altitude = 1500;

  private void feed(double dNorth, double dAltitude, float speed) {
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    // 111195 m per degree of latitude turns metres north into degrees; with longitude fixed, all
    // movement is north–south and distance is the sum of the north steps.
    fix.setLatitude(46.0 + north / 111195.0);
    fix.setLongitude(7.0);
    fix.setAltitude(altitude);
    fix.setSpeed(speed);
    fix.setAccuracy(5f);
    fix.setTime(time += 10_000);
    // The count is taken before sending, so the wait below knows when this location has been
    // stored; a location the recorder drops fails that wait.
    int count = recorder.getCurrentTrack().getTrackSegment().getLocations().size();
    shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
    waitFor(() -> recorder.getCurrentTrack().getTrackSegment().getLocations().size() > count); // a fix a while
    north += dNorth;
    altitude += dAltitude;
  }

  private String text(int id) {
    TextView view = watch.get().findViewById(id);
    // An empty string when the view is not on the current page, so waitFor keeps polling instead
    // of throwing.
    return view == null ? "" : view.getText().toString();
  }

  private static double seconds(String hhmmss) {
    String[] parts = hhmmss.split(":");
    // "1:02:03" gives 3600 + 120 + 3 = 3723. It needs three colon-separated fields, or indexing
    // fails.
    return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
  }

  /** A finger dragged across the watch's pager. */
  private void swipe(float dx, float dy) {
    View pager = watch.get().findViewById(R.id.gvp_wa_pager);
    long now = SystemClock.uptimeMillis();
    // Down at (200, 200), a move halfway at 50 ms, and up at the full offset at 100 ms, all
    // sharing one down time.
    pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 200, 0));
    pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 200 + dx / 2, 200 + dy / 2, 0));
    pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 200 + dx, 200 + dy, 0));
    idle();
  }

  /** Runs the main looper, lets the phone's io thread work and its 3 s send throttle pass. */
  private void waitFor(BooleanSupplier condition) {
    // At most 200 rounds: 20 s of looper time and about 4 s of real time before the final
    // assertion fails.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      // idleFor advances the paused looper's clock, so delayed posts such as the send throttle's
      // also fire.
      shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      try {
        // A real sleep gives other threads, such as the phone's io thread, time to run.
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    // Checked once more so that a timeout ends as an assertion failure.
    assertTrue(condition.getAsBoolean());
  }
}
