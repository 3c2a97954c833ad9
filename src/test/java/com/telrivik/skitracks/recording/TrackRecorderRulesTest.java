/*
 * Checks the recording rules on their own: RawDataRecorder's filter on incoming fixes,
 * TrackUpdater's acceptance of single fixes, and lift and run detection when a whole path is added
 * at once. Every fix comes from fix(), which places it a given number of metres north of a fixed
 * point at a given number of seconds after a fixed base time. Each case can therefore be read as
 * steps in distance, altitude, speed and time.
 */
package com.telrivik.skitracks.recording;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.telrivik.skitracks.AppTestCase;
import com.telrivik.skitracks.database.RawDataRecorder;
import com.telrivik.skitracks.dataobjects.ActivityType;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.dataobjects.CCTrackMetrics;
import com.telrivik.skitracks.dataobjects.CCTrackSection;
import com.telrivik.skitracks.dataobjects.WinterActivityType;
import com.telrivik.skitracks.recording.lifecycle.SkiRunCompletedReceiver;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The rules the recorded metrics rest on: the two fix filters and lift/run detection. */
public class TrackRecorderRulesTest extends AppTestCase {

  @Test
  public void gpsFilterDropsInaccurateOutOfOrderAndImplausibleFixes() {
    List<Double> passed = new ArrayList<>();
    // The callback records the latitude of every fix that the filter passes on.
    RawDataRecorder source = new RawDataRecorder(location -> passed.add(location.getLatitude()));
    source.handleLocation(fix(0, 1500, 2, 0, 0, 5));      // first fix: kept
    source.handleLocation(fix(25, 1500, 2, 0, 10, 45));   // 45 m accuracy
    source.handleLocation(fix(50, 1500, 2, 0, 10, 5));    // not newer than the last report
    source.handleLocation(fix(52, 1500, 14, 0, 11, 5));   // 12 m/s² speed gain
    source.handleLocation(fix(77, 1500, 2.5f, 0, 21, 5)); // kept
    source.handleLocation(fix(80, 1500, 100, 0, 31, 5));  // reported 100 m/s but moved 3 m
    source.handleLocation(fix(105, 1500, 2.5f, 0, 41, 5)); // kept
    // Only the fixes at 0, 77 and 105 m get through, and the last one passed is the 105 m fix.
    assertEquals(3, passed.size());
    assertEquals(fix(105, 0, 0, 0, 0, 0).getLatitude(), passed.get(2), 1e-9);
  }

  @Test
  public void trackRecorderRejectsFixesThatImplyTooMuchAcceleration() {
    TrackUpdater recorder = app.getComponent().getTrackUpdater();
    // The updater is the app component's instance, so reset clears whatever it holds before this
    // track's first fix.
    recorder.reset();
    CCTrack track = CCTrack.Companion.createNew();
    assertNotNull(recorder.addLocation(track, fix(0, 1500, 2.5f, 0, 0, 5), true));
    assertNull(recorder.addLocation(track, fix(25, 1510, 2.5f, 0, 10, 40), true));   // 40 m accuracy
    assertNull(recorder.addLocation(track, fix(25, 1510, 2.5f, 0, 0, 5), true));     // not newer
    assertNull(recorder.addLocation(track, fix(25, 1510, 60, 0, 10, 5), true));      // 5.75 m/s² speed gain
    // 600 m in 10 s is 60 m/s, far beyond the reported 2.5 m/s.
    assertNull(recorder.addLocation(track, fix(600, 1510, 2.5f, 0, 10, 5), true));   // moved 600 m at 2.5 m/s
    assertNotNull(recorder.addLocation(track, fix(25, 1510, 2.5f, 0, 10, 5), true));
    // Only the accepted fix counts: 25 m and 10 s after the first, with the rejected fixes adding
    // to neither.
    assertEquals(25, track.getTrackMetrics().getDistance(), 0.5);
    assertEquals(10, track.getTrackMetrics().getDuration(), 0.001);
  }

  @Test
  public void liftsAndRunsAreFoundAndCounted() {
    // A one-element array lets the anonymous receiver count, because the locals it captures must
    // be effectively final.
    int[] runsCompleted = {0};
    new SkiRunCompletedReceiver() {
      @Override
      protected void onSkiRunCompleted() {
        runsCompleted[0]++;
      }
    }.register(app);
    CCTrack track = reprocess(ActivityType.SKIING);
    // Idling lets any broadcasts posted while the path was processed reach the receiver before the
    // count is read.
    idle();
    CCTrackMetrics metrics = track.getTrackMetrics();
    assertEquals(2, metrics.getAscents());
    assertEquals(2, metrics.getDescents());
    assertEquals(2, runsCompleted[0]);
    List<CCTrackSection> sections = track.getTrackSegment().getSections();
    assertEquals(4, sections.size());
    String[] names = {"Lift 1", "Ski Run 1", "Lift 2", "Ski Run 2"};
    for (int i = 0; i < 4; i++) {
      assertEquals(i % 2 == 0 ? WinterActivityType.WINTER_SKI_LIFT : WinterActivityType.WINTER_SKI_RUN, sections.get(i).getType());
      assertEquals(names[i], sections.get(i).getName());
    }
    // Lift 1 climbs 11 × 10 m = 110 m, from 1500 m to 1610 m.
    assertEquals(110, sections.get(0).getMetrics().getVertical(), 0.001);
    // a run lasts while at or below its lowest point, so lift 2 begins as it climbs from run 1's bottom
    assertEquals(100, sections.get(2).getMetrics().getVertical(), 0.001);
    assertEquals(-50, sections.get(3).getMetrics().getVertical(), 0.001);
    // Only the run fixes report 8.5 m/s.
    assertEquals(8.5, metrics.getMaxDescentSpeed(), 0.001);

    // Other activities count ascents and descents of at least 90 m: the 60 m dips are neither
    track = reprocess(ActivityType.XCOUNTRY);
    sections = track.getTrackSegment().getSections();
    // With the 60 m dips under the 90 m threshold, the net climb from 1500 m to a top of 1660 m is
    // one ascent and one section.
    assertEquals(1, track.getTrackMetrics().getAscents());
    assertEquals(0, track.getTrackMetrics().getDescents());
    assertEquals(1, sections.size());
    assertEquals(WinterActivityType.WINTER_ASCENT, sections.get(0).getType());
  }

  /** From 1500 m, two laps of a lift (11 steps north of 25 m, 10 m up) and a run (6 steps south of 80 m, 10 m down), 10 s apart. */
  private CCTrack reprocess(ActivityType activity) {
    List<Location> path = new ArrayList<>();
    double north = 0, altitude = 1500;
    int t = 0;
    // The first fix, at t = 0, is where the first lift starts; every later fix is 10 s after the
    // one before.
    path.add(fix(north, altitude, 2.5f, 0, t, 5));
    for (int lap = 0; lap < 2; lap++) {
      for (int i = 0; i < 11; i++) path.add(fix(north += 25, altitude += 10, 2.5f, 0, t += 10, 5));
      // Each lap climbs 110 m and drops 60 m, so it ends 50 m above where it began.
      for (int i = 0; i < 6; i++) path.add(fix(north -= 80, altitude -= 10, 8.5f, 180, t += 10, 5));
    }
    CCTrack track = CCTrack.Companion.createNew();
    track.setActivity(activity);
    // addLocations runs the whole path through the updater in one call and returns the track it
    // filled.
    return app.getComponent().getTrackUpdater().addLocations(track, path);
  }

  private static Location fix(double north, double altitude, float speed, float bearing, int seconds, float accuracy) {
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(46.0 + north / 111195.0);
    fix.setLongitude(7.0);
    fix.setAltitude(altitude);
    fix.setSpeed(speed);
    fix.setBearing(bearing);
    fix.setAccuracy(accuracy);
    // Times are a fixed base plus whole seconds, so the same arguments always build the same fix.
    fix.setTime(1_700_000_000_000L + seconds * 1000L);
    return fix;
  }
}
