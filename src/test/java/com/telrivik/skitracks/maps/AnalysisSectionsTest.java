/*
 * Drives the track analysis screens and reads their section lists as text. rows() waits for a
 * list's adapter to reach a minimum count, lays the window out at a fixed 480×800 and flattens
 * each laid-out row's visible TextViews into one pipe-joined string, so assertions compare whole
 * rows. The first test goes from a stored track's detail screen to the analysis activity and on to
 * one section's detail, then repeats the list in imperial units. The second feeds fixes into a
 * live recording and reads the same lists from the main screen's analysis tab. The shared app
 * clock is shifted in one test and reset after every test.
 */
package com.telrivik.skitracks.maps;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import android.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telrivik.graphs.SSGraphView;
import com.telrivik.skitracks.AppTestCase;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.ui.analysis.sections.AnalysisSectionDisplayActivity;
import com.telrivik.skitracks.ui.history.HistoryDisplayActivity;
import com.telrivik.skitracks.ui.history.analysis.HistoryAnalysisActivity;
import com.telrivik.skitracks.ui.main.MainActivity;
import com.telrivik.skitracks.recording.Clock;
import com.telrivik.skitracks.recording.RecordingController;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The analysis screen of a stored track: lift/run, distance and time sections, and a section's detail. */
public class AnalysisSectionsTest extends AppTestCase {

  @Test
  public void historyAnalysisListsSectionsInBothUnitsAndOpensDetail() {
    CCTrack track = TestTracks.laps(app, 3, 20, 10, 60, 3600);
    HistoryDisplayActivity detail = Robolectric.buildActivity(HistoryDisplayActivity.class,
        HistoryDisplayActivity.HistoryDisplayIntentFactory.createIntent(app, track.getId(), track.getName())).setup().get();
    detail.findViewById(R.id.ib_hda_analysis).performClick();
    Intent intent = shadowOf(detail).getNextStartedActivityForResult().intent;
    assertEquals(HistoryAnalysisActivity.class.getName(), intent.getComponent().getClassName());

    Activity analysis = Robolectric.buildActivity(HistoryAnalysisActivity.class, intent).setup().get();
    // Entry 0 is the adapter's full count, and later entries are only the rows laid out on screen,
    // so a row's index is its position plus one.
    List<String> lifts = rows(analysis, R.id.rv_fas_ascent_descent_sections, 6);
    assertEquals("count=6", lifts.get(0));
    assertEquals("Lift 1|1200 m|", lifts.get(1));
    analysis.findViewById(R.id.btn_fas_distance).performClick();
    // 1 km sections, their start in the track's time zone (UTC+1): the lift at 2.5 m/s, then the run
    List<String> km = rows(analysis, R.id.rv_fas_distance_sections, 1);
    assertEquals("count=25", km.get(0));
    // 9.0 km/h is the lift's 2.5 m/s × 3.6. KM 4 below shows the run's 8.5 m/s × 3.6 = 30.6 km/h.
    assertEquals("Distance|KM 1|11:00|Max speed|9.0 km/h|Avg speed|9.0 km/h|", km.get(1));
    assertEquals("Distance|KM 4|11:19|Max speed|30.6 km/h|Avg speed|30.6 km/h|", km.get(4));
    analysis.findViewById(R.id.btn_fas_time).performClick();
    List<String> hours = rows(analysis, R.id.rv_fas_time_sections, 1);
    assertEquals("count=2", hours.get(0));
    assertEquals("Hour|Hour 1|11:00|Avg speed|16.3 km/h|Distance|15.7 km|", hours.get(1));
    assertEquals("Hour|Hour 2|12:00|Avg speed|16.4 km/h|Distance|7.6 km|", hours.get(2));

    // commit() writes the preference synchronously. A new activity is then built from the same
    // intent, so the unit choice applies from its creation.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("unit_preference", "Imperial").commit();
    analysis = Robolectric.buildActivity(HistoryAnalysisActivity.class, intent).setup().get();
    analysis.findViewById(R.id.btn_fas_distance).performClick();
    List<String> miles = rows(analysis, R.id.rv_fas_distance_sections, 1);
    assertEquals("count=16", miles.get(0));
    // 2.5 m/s × 2.23694 = 5.59 mph, shown rounded to 5.6.
    assertEquals("Distance|MILE 2|11:10|Max speed|5.6 mph|Avg speed|5.6 mph|", miles.get(2));

    RecyclerView list = analysis.findViewById(R.id.rv_fas_distance_sections);
    // Child 1 is the second laid-out row, MILE 2, the same row as miles.get(2) because entry 0 is
    // the count.
    list.getChildAt(1).performClick();
    Intent sectionIntent = shadowOf(analysis).getNextStartedActivity();
    Activity section = Robolectric.buildActivity(AnalysisSectionDisplayActivity.class, sectionIntent).setup().get();
    // The section screen is laid out and drawn before its graphs' ranges and ticks are read.
    draw(section);
    SSGraphView altitude = section.findViewById(R.id.segment_altitude_graph);
    SSGraphView speed = section.findViewById(R.id.segment_speed_graph);
    assertEquals("MILE 2", text(section, R.id.analyisis_segment_name));
    assertEquals("1.00  mi", text(section, R.id.segment_distance_value));
    assertEquals("5.59  MPH", text(section, R.id.segment_max_speed_value));
    // the lift from 2100 m to 2640 m, 11:10 to 11:19, in feet and mph
    assertEquals(6889.8, altitude.dataSource.getYMin(), 0.1);
    assertEquals(8661.4, altitude.dataSource.getYMax(), 0.1);
    // The lowest tick, 6500, lies below the data's minimum, so the axis starts under the curve.
    assertEquals(Arrays.asList(6500.0, 7000.0, 7500.0, 8000.0, 8500.0), altitude.yAxis.tickValues);
    double start = TestTracks.START;
    // The time ticks are 120 s apart, from 720 s to 1080 s after the track's start.
    assertEquals(Arrays.asList(start + 720, start + 840, start + 960, start + 1080), altitude.xAxis.tickValues);
    assertEquals(5.59, speed.dataSource.getYMax(), 0.01);
  }

  @Test
  public void analysisTabListsDistanceAndTimeSectionsWhileRecording() {
    MainActivity activity = TestTracks.startRecording(app);
    RecordingController recorder = app.getComponent().getRecordingController();
    // The start date is in seconds; it is turned into milliseconds and moved 1 s later so every
    // fed fix comes after it.
    long time = (long) (recorder.getCurrentTrack().getStartDate() * 1000) + 1000;
    for (int i = 0; i < 12; i++) {
      TestTracks.feed(app, time + i * 10_000L, 46.0 + i * 0.0008, 1500 - 30 * i, 8.5f);
    }
    // Waits, up to 200 passes of 25 ms, until all 12 fixes are in the recording's segment.
    for (int i = 0; i < 200 && recorder.getCurrentTrack().getTrackSegment().getLocations().size() < 12; i++) {
      idle();
      sleep();
    }
    // the two minutes those fixes took pass on the app's clock
    Clock.Companion.getClock().copyFrom(new Clock(new Date(), new Date(System.currentTimeMillis() + 120_000), 1.0));
    ((TabLayout) activity.findViewById(R.id.tbl_ma_tabbar)).getTabAt(2).select();
    idle();
    activity.findViewById(R.id.btn_fas_distance).performClick();
    // 11 steps of 89 m across and 30 m down: just over 1 km
    List<String> km = rows(activity, R.id.rv_fas_distance_sections, 2);
    assertEquals("count=2", km.get(0));
    assertTrue(km.get(1), km.get(1).startsWith("Distance|KM 1|"));
    // 30.6 km/h is the fed 8.5 m/s × 3.6.
    assertTrue(km.get(1), km.get(1).endsWith("|Max speed|30.6 km/h|Avg speed|30.6 km/h|"));
    activity.findViewById(R.id.btn_fas_time).performClick();
    List<String> hours = rows(activity, R.id.rv_fas_time_sections, 1);
    assertEquals("count=1", hours.get(0));
    assertTrue(hours.get(1), hours.get(1).endsWith("|Avg speed|30.6 km/h|Distance|1.0 km|"));
  }

  @After
  public void resetClock() {
    // Copies a fresh default Clock into the shared one, undoing any shift a test made.
    Clock.Companion.getClock().copyFrom(new Clock());
  }

  private static void sleep() {
    try {
      Thread.sleep(25);
    } catch (InterruptedException e) {
      // Wraps the checked exception so callers need not declare it.
      throw new AssertionError(e);
    }
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /** The rows of a section list once its background work has delivered them. */
  private static List<String> rows(Activity activity, int listId, int minimum) {
    RecyclerView list = activity.findViewById(listId);
    // Up to 200 waits of 25 ms. If the count never reaches the minimum the rows are still
    // collected, so the assertions show what was there.
    for (int i = 0; i < 200 && list.getAdapter().getItemCount() < minimum; i++) {
      idle();
      sleep();
    }
    // RecyclerView creates child views only during layout, so without this pass getChildCount
    // would be zero.
    draw(activity);
    List<String> rows = new ArrayList<>();
    rows.add("count=" + list.getAdapter().getItemCount());
    // Only laid-out children are read; with an 800 px window, later rows are missing even when the
    // count is higher.
    for (int i = 0; i < list.getChildCount(); i++) {
      StringBuilder row = new StringBuilder();
      collect(list.getChildAt(i), row);
      rows.add(row.toString());
    }
    return rows;
  }

  private static void collect(View view, StringBuilder out) {
    // Walks depth-first. Only visible TextViews contribute, each followed by '|', so hidden fields
    // drop out and every row ends in '|'.
    if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.append(((TextView) view).getText()).append('|');
    if (view instanceof android.view.ViewGroup) {
      for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), out);
    }
  }

  private static void draw(Activity activity) {
    View root = activity.getWindow().getDecorView();
    // EXACTLY fixes the root at 480×800 whatever the views ask for, so the same rows fit on screen
    // in every run.
    root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 480, 800);
    root.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
    idle();
  }
}
