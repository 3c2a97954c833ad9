/*
 * Stores tracks through LocalTrackStorage with chosen start times, offsets, activities and
 * metrics, then checks how Season groups them, what each season sums, and how UnitConverter and
 * UnitsKt convert those sums. A second test moves the season start to January and checks the
 * one-year season that results.
 */
package com.telrivik.skitracks.dataobjects;

import com.telrivik.skitracks.AppTestCase;
import com.telrivik.skitracks.extensions.UnitsKt;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;
import com.telrivik.skitracks.utils.UnitConverter;

import org.junit.Test;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Seasons built from the stored history as the season list builds them, and the units they are shown in. */
public class SeasonTest extends AppTestCase {

  @Test
  public void tracksFallIntoOctoberToSeptemberSeasonsByLocalDate() {
    LocalTrackStorage storage = app.getComponent().getLocalTrackStorage();
    // 30 Sep 23:59:59 UTC; 30 Sep 23:30 UTC but 00:30 local (UTC+1); 1 Oct 00:00 UTC, left out of totals
    store(storage, 1633046399.0, 0, ActivityType.SKIING, true, 10000.0, 3000.0, 20.0, 25.0);
    // Adding its 3600 s offset gives 1633048200, which is past 1633046400, so the later season
    // takes this track even though its UTC time is still in September.
    store(storage, 1633044600.0, 3600, ActivityType.XCOUNTRY, true, 3000.0, 2000.0, 6.0, 8.0);
    store(storage, 1633046400.0, 0, ActivityType.SKIING, false, 99999.0, 0.0, 30.0, 30.0);

    List<Season> seasons = Season.buildSeasons(app, storage.getHistoryTracks(false));

    assertEquals(2, seasons.size());
    Season newer = seasons.get(0);
    assertEquals("2021/2022", newer.label);
    assertEquals(1633046400.0, newer.startTime, 0);
    assertEquals(1664582399.0, newer.endTime, 0);
    // The excluded track still counts among the season's two tracks, while its 99999 m and 30 m/s
    // stay out of the totals below.
    assertEquals(2, newer.tracks.size());
    // cross-country counts ascent and descent and its overall top speed; the excluded track nothing
    assertEquals(5000.0, newer.totalDistance, 0);
    assertEquals(8.0, newer.maxValue, 0);
    Season older = seasons.get(1);
    assertEquals("2020/2021", older.label);
    assertEquals(1601510400.0, older.startTime, 0);
    // alpine counts descent only, and its top descent speed
    assertEquals(10000.0, older.totalDistance, 0);
    // The alpine track's 3000 m ascended is ignored, leaving 10000. Its maximum is the 20 m/s
    // descent speed, not the 25 m/s overall speed.
    assertEquals(20.0, older.maxValue, 0);
    assertEquals(3600.0, older.totalDuration, 0);

    // the season list shows km or miles; the statistics km/h or mph, m or ft
    assertEquals(10.0, UnitConverter.metersToKilometers(older.totalDistance), 1e-9);
    // 10000 m / 1609.344 m per mile = 6.2137. The 20 m/s top speed is 72 km/h (×3.6) or 44.7387
    // mph. A true flag selects metric and false imperial, so 100 m stays 100 or becomes 328.084
    // ft.
    assertEquals(6.2137, UnitConverter.metersToMiles(older.totalDistance), 1e-4);
    assertEquals(72.0, UnitsKt.msTo(older.maxValue, true), 1e-9);
    assertEquals(44.7387, UnitsKt.msTo(older.maxValue, false), 1e-4);
    assertEquals(1.0, UnitsKt.metersTo(1609.344, false), 1e-9);
    assertEquals(328.084, UnitsKt.metersUsing(100.0, false), 1e-3);
    assertEquals(100.0, UnitsKt.metersUsing(100.0, true), 0);
  }

  @Test
  public void seasonStartingInJanuaryIsOneCalendarYear() {
    Season.setSeasonStartMonth(app, Calendar.JANUARY);

    // 1640995199 is one second before 1609459200 + 365 days, the last second of 2021 at zero
    // offset; the season ends exactly on it.
    Season season = Season.seasonFor(app, 1640995199.0, 0);

    assertEquals("2021", season.label);
    assertEquals(1609459200.0, season.startTime, 0);
    assertEquals(1640995199.0, season.endTime, 0);
  }

  private static void store(LocalTrackStorage storage, double start, int tz, ActivityType activity,
      boolean include, double descended, double ascended, double maxDescentSpeed, double maxSpeed) {
    CCTrack track = CCTrack.Companion.createNew();
    track.setStartDate(start);
    track.setTz(tz);
    track.setActivity(activity);
    track.setIncludeInSeason(include);
    track.getTrackMetrics().setDistanceDescended(descended);
    track.getTrackMetrics().setDistanceAscended(ascended);
    track.getTrackMetrics().setMaxDescentSpeed(maxDescentSpeed);
    track.getTrackMetrics().setMaxSpeed(maxSpeed);
    track.getTrackMetrics().setDuration(3600.0);
    storage.importTrack(track);
    // The metrics row is tied to the id that importTrack assigned, so the id is set after the
    // import and before createTrackMetrics.
    track.getTrackMetrics().setTrackId(track.getId());
    storage.createTrackMetrics(track.getTrackMetrics());
  }
}
