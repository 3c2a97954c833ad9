/*
 * Builds tracks for the map tests in two ways. laps stores a finished track in the same order as
 * an import: track, metrics, segment index and then locations. It then reprocesses the track so
 * metrics and sections are derived from the fixes. startRecording opens the main screen and starts
 * a live recording, and feed then pushes single GPS fixes through the simulated LocationManager.
 * feed waits until the recording controller has taken each fix.
 */
package com.telrivik.skitracks.maps;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.telrivik.skitracks.AppTestCase;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.SkiTracksApplication;
import com.telrivik.skitracks.analysis.TrackReprocessor;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.dataobjects.CCTrackLocation;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;
import com.telrivik.skitracks.recording.LocationTrackingService;
import com.telrivik.skitracks.recording.RecordingController;
import com.telrivik.skitracks.ui.main.MainActivity;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stores a finished track the way the SKIZ import does (track, metrics, segment, locations, then
 * TrackReprocessor for metrics and sections), one fix every {@code step} seconds from 2021-01-10
 * 10:00 UTC; and records one from the main screen with fixes through the LocationManager.
 */
final class TestTracks {
  /**
   * Epoch seconds of the first fix, shared with the other map tests.
   */
  static final double START = 1610272800; // 2021-01-10T10:00:00Z

  static CCTrack liftAndRun(SkiTracksApplication app, int liftFixes, int runFixes, int step) {
    // One lap in timezone offset 0.
    return laps(app, 1, liftFixes, runFixes, step, 0);
  }

  /** {@code laps} times a lift up at 1 m/s vertical and a run back down to the valley. */
  static CCTrack laps(SkiTracksApplication app, int laps, int liftFixes, int runFixes, int step, int tz) {
    LocalTrackStorage storage = app.getComponent().getLocalTrackStorage();
    int fixes = laps * (liftFixes + runFixes);
    CCTrack track = CCTrack.Companion.createNew();
    track.setName("Test day");
    track.setTz(tz);
    track.setStartDate(START);
    track.setFinishDate(START + (fixes - 1) * step);
    // The import must come first so the track has the id the metrics row is keyed to.
    storage.importTrack(track);
    track.getTrackMetrics().setTrackId(track.getId());
    storage.createTrackMetrics(track.getTrackMetrics());
    // The segment index is the number of segments already stored, so this segment follows them.
    track.getTrackSegment().setIndex(storage.getTrackSegmentCount(track));

    List<CCTrackLocation> locations = new ArrayList<>();
    double north = 0, altitude = 1500;
    for (int i = 0; i < fixes; i++) {
      // Within each lap the first liftFixes fixes are lift and the rest are run.
      boolean lift = i % (liftFixes + runFixes) < liftFixes;
      locations.add(new CCTrackLocation(0, START + i * step, 46.0 + north / 111195.0, 7.0, altitude,
          lift ? 2.5 : 8.5, lift ? 0 : 180, 5, 5));
      north += lift ? 2.5 * step : -8.5 * step;
      // The lift climbs step metres per fix. The run descends liftFixes * step / runFixes per fix,
      // so each lap ends at its starting altitude. For example, 10 lift fixes, 5 run fixes and
      // step 10 give +100 m up, then 5 * -20 m down.
      altitude += lift ? step : -(double) liftFixes * step / runFixes;
    }
    // Locations are stored before they are put on the segment that the reprocessor reads.
    storage.saveTrackLocations(locations, track.getTrackSegment());
    track.getTrackSegment().setLocations(locations);
    return new TrackReprocessor(storage, app.getComponent().getTrackUpdater()).reprocess(track, false);
  }

  /** Opens the main screen as the launcher does and starts a recording with its FAB. */
  static MainActivity startRecording(SkiTracksApplication app) {
    // AppTestCase.readyToRecord prepares the app before the activity is built.
    AppTestCase.readyToRecord(app);
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    // Idling the main looper runs the work the setup posted before the FAB is clicked.
    shadowOf(Looper.getMainLooper()).idle();
    activity.findViewById(R.id.fab_controls).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Robolectric only records started services, so the test builds the service from the intent
    // the FAB started and delivers its start command by hand.
    Robolectric.buildService(LocationTrackingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    return activity;
  }

  /** A GPS fix through the device's LocationManager. */
  static void feed(SkiTracksApplication app, long time, double latitude, double altitude, float speed) {
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(latitude);
    fix.setLongitude(7.0);
    fix.setAltitude(altitude);
    fix.setSpeed(speed);
    fix.setAccuracy(5f);
    fix.setTime(time);
    RecordingController recorder = app.getComponent().getRecordingController();
    // The fix count before the simulated fix, which the loop below waits to see grow.
    int count = recorder.getCurrentTrack().getTrackSegment().getLocations().size();
    shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
    // a fix at a time, as the device gives them
    for (int i = 0; i < 200 && recorder.getCurrentTrack().getTrackSegment().getLocations().size() == count; i++) {
      // There are at most 200 rounds of 10 ms, about two seconds. The helper returns without
      // failing if no fix was added.
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /**
   * Static helpers only; no instances.
   */
  private TestTracks() {
  }
}
