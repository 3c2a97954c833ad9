/*
 * Checks how the distance and time section analyses cut a track into named sections: by kilometre,
 * by mile under the Imperial unit preference, by five units on long tracks, and by hour counted
 * from the first fix. The private builder makes a one-segment track of evenly spaced fixes heading
 * north. Each check runs an analysis with an end bound and blocks on its single result. The
 * distance test changes the shared unit preference part-way through and sets it back to Metric
 * before the long track, so its steps must stay in this order.
 */
package com.telrivik.skitracks.maps;

import android.preference.PreferenceManager;

import com.telrivik.skitracks.AppTestCase;
import com.telrivik.skitracks.analysis.sections.AnalysisSectionItem;
import com.telrivik.skitracks.analysis.sections.DistanceSectionAnalysis;
import com.telrivik.skitracks.analysis.sections.SectionLabelFormatter;
import com.telrivik.skitracks.analysis.sections.TimeSectionAnalysis;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.dataobjects.CCTrackLocation;
import com.telrivik.skitracks.dataobjects.SegmentKind;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Rules of the distance and hourly section analyses. */
public class SectionSplittingTest extends AppTestCase {

  /** {@code fixes} fixes northwards, {@code metres} apart and {@code seconds} apart, from 10:00. */
  private static CCTrack track(int fixes, double metres, double seconds, double totalDistance) {
    // The finish date is the time of the last fix, (fixes - 1) * seconds after the start; with
    // zero fixes it lands one step before the start.
    CCTrack track = new CCTrack();
    track.setStartDate(TestTracks.START);
    track.setFinishDate(TestTracks.START + (fixes - 1) * seconds);
    // Segment id 7 is the value later read back from each section's segment id.
    track.getTrackSegment().setId(7);
    // The total distance is set directly and is not computed from the fixes, so callers pass the
    // matching value, e.g. 31 fixes 101 m apart give 30 gaps, which is 3030 m.
    track.getTrackMetrics().setDistance(totalDistance);
    List<CCTrackLocation> locations = new ArrayList<>();
    for (int i = 0; i < fixes; i++) {
      // A latitude step of metres / 111195 degrees moves each fix about that many metres north.
      // The speed is metres / seconds, and the fix keeps the same segment id as the track.
      locations.add(new CCTrackLocation(7, TestTracks.START + i * seconds, 46.0 + i * metres / 111195.0, 7.0, 1500, metres / seconds, 0, 5, 5));
    }
    track.getTrackSegment().setLocations(locations);
    return track;
  }

  @Test
  public void distanceSectionsSplitPerKilometreMileOrFiveOfThem() {
    DistanceSectionAnalysis analysis = new DistanceSectionAnalysis(new SectionLabelFormatter(app));
    // 31 fixes 101 m apart: three full kilometres and the last fix on its own
    CCTrack track = track(31, 101, 20, 3030);
    // The end bound is the trimmed finish, so with no trim the whole track is analysed.
    List<AnalysisSectionItem> km = analysis.analyzeByDistance(track, track.getTrimmedFinish()).blockingGet();
    assertEquals(4, km.size());
    assertEquals("KM 1", km.get(0).getSection().getName());
    assertEquals(SegmentKind.DISTANCE_1, km.get(0).getSection().getLegacyType());
    // Nine gaps of 101 m make 909 m; the tolerance of 2 absorbs the distance rounding.
    assertEquals(909, km.get(0).getSection().getMetrics().getDistance(), 2); // fixes 0..9; fix 10 opens KM 2
    // The second section opens at fix 10, which is 10 * 20 s = 200 s after the start.
    assertEquals(TestTracks.START + 200, km.get(1).getSection().getStartTime(), 0);
    assertEquals(7, km.get(1).getSection().getSegmentId());

    // a trim keeps only its range: 10:05 to 10:09 is 13 fixes, 1.2 km
    track.setTrimStart(TestTracks.START + 300);
    track.setTrimFinish(TestTracks.START + 540);
    // A trim from 300 s to 540 s keeps fixes 15 to 27. Their 12 gaps of 101 m make 1212 m, which
    // is one full kilometre and a remainder, so two sections.
    assertEquals(2, analysis.analyzeByDistance(track, track.getTrimmedFinish()).blockingGet().size());
    // Zeroing both trims makes the mile check below cover the whole track again.
    track.setTrimStart(0);
    track.setTrimFinish(0);

    // in miles: one full mile (1609 m, crossed at fix 16) and the rest
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("unit_preference", "Imperial").commit();
    // 1609 / 101 is about 15.9, so the mile is crossed at fix 16 (1616 m). The 3030 m track gives
    // one full mile and a remainder.
    List<AnalysisSectionItem> miles = analysis.analyzeByDistance(track, track.getTrimmedFinish()).blockingGet();
    assertEquals(2, miles.size());
    assertEquals("MILE 1", miles.get(0).getSection().getName());
    assertEquals(TestTracks.START + 16 * 20, miles.get(1).getSection().getStartTime(), 0);

    // tracks of 25 km or more are cut every five units
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("unit_preference", "Metric").commit();
    // 120 gaps of 251 m make 30120 m, over the 25 km threshold. That gives six full five-kilometre
    // sections plus the last fix alone, so seven.
    CCTrack longTrack = track(121, 251, 60, 30120);
    List<AnalysisSectionItem> fives = analysis.analyzeByDistance(longTrack, longTrack.getTrimmedFinish()).blockingGet();
    assertEquals(7, fives.size());
    assertEquals(SegmentKind.DISTANCE_5, fives.get(0).getSection().getLegacyType());
    assertTrue(fives.get(1).getSection().getName(), fives.get(1).getSection().getName().contains("5"));

    // A track with no fixes and an end bound of zero gives an empty list rather than an error.
    assertEquals(0, analysis.analyzeByDistance(track(0, 100, 20, 0), 0).blockingGet().size());
  }

  @Test
  public void timeSectionsSplitPerHourFromTheFirstFix() {
    TimeSectionAnalysis analysis = new TimeSectionAnalysis(new SectionLabelFormatter(app));
    // 10:00 to 12:30 every 5 minutes: hours 1 and 2 full, hour 3 half
    CCTrack track = track(31, 300, 300, 9000);
    List<AnalysisSectionItem> hours = analysis.analyzeByTime(track, track.getTrimmedFinish()).blockingGet();
    assertEquals(3, hours.size());
    assertEquals("Hour 1", hours.get(0).getSection().getName());
    assertEquals(SegmentKind.TIME_INTERVAL_1HR, hours.get(0).getSection().getLegacyType());
    assertEquals(TestTracks.START, hours.get(0).getSection().getStartTime(), 0);
    assertEquals(TestTracks.START + 3600, hours.get(1).getSection().getStartTime(), 0);
    // Hour 1 holds the 12 fixes from 10:00 to 10:55, whose 11 gaps of 300 m make 3300 m.
    assertEquals(11 * 300, hours.get(0).getSection().getMetrics().getDistance(), 5); // 10:00..10:55
    // Hour 3 holds the fixes at 12:00, 12:05 and so on to 12:30, seven in all.
    assertEquals(7, hours.get(2).getSection().getLocations().size()); // 12:00..12:30
    // the end bound passed in (a live track's elapsed time) cuts off later fixes
    assertEquals(2, analysis.analyzeByTime(track, TestTracks.START + 3600).blockingGet().size());
  }
}
