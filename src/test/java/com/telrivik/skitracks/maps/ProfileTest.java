/*
 * Checks the altitude and speed graphs of the profile screens, for a stored track opened from its
 * detail screen and for the main screen's profile tab during a live recording. draw() measures the
 * window at 480×800 and draws it onto a bitmap before data ranges and tick values are read. The
 * live test feeds a climb, reads the graph, then feeds a descent. It leaves the tab and selects it
 * again to show that the graph picks up the new fixes.
 */
package com.telrivik.skitracks.maps;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.telrivik.graphs.SSGraphView;
import com.telrivik.skitracks.AppTestCase;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.google.android.material.tabs.TabLayout;
import com.telrivik.skitracks.recording.RecordingController;
import com.telrivik.skitracks.ui.history.HistoryDisplayActivity;
import com.telrivik.skitracks.ui.main.MainActivity;
import com.telrivik.skitracks.ui.history.profile.HistoryProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Altitude and speed profile graphs of a stored track and of the live recording. */
public class ProfileTest extends AppTestCase {

  @Test
  public void historyProfileGraphsTakeRangesAndTicksFromTrack() {
    CCTrack track = TestTracks.liftAndRun(app, 20, 10, 60);
    HistoryDisplayActivity detail = Robolectric.buildActivity(HistoryDisplayActivity.class,
        HistoryDisplayActivity.HistoryDisplayIntentFactory.createIntent(app, track.getId(), track.getName())).setup().get();
    detail.findViewById(R.id.ib_hda_profile).performClick();
    // The profile screen is started with getNextStartedActivity, not the for-result variant used
    // for the map and analysis screens.
    Intent intent = shadowOf(detail).getNextStartedActivity();
    assertEquals(HistoryProfileActivity.class.getName(), intent.getComponent().getClassName());
    Activity activity = Robolectric.buildActivity(HistoryProfileActivity.class, intent).setup().get();
    idle();
    draw(activity);

    SSGraphView altitude = activity.findViewById(R.id.altitude_graph_view);
    SSGraphView speed = activity.findViewById(R.id.speed_graph_view);
    // 1500 m up to 2640 m (smoothed over the fixes), the run goes at 8.5 m/s = 30.6 km/h; the
    // track spans 10:00-10:29
    assertEquals(1500, altitude.dataSource.getYMin(), 10);
    assertEquals(2640, altitude.dataSource.getYMax(), 10);
    assertEquals(Arrays.asList(1000.0, 1500.0, 2000.0, 2500.0), altitude.yAxis.tickValues);
    // 8.5 m/s × 3.6 = 30.6 km/h.
    assertEquals(30.6, speed.dataSource.getYMax(), 0.01);
    assertEquals(Arrays.asList(0.0, 10.0, 20.0, 30.0), speed.yAxis.tickValues);
    double start = TestTracks.START;
    assertEquals(2, altitude.xAxis.tickValues.size());
    // The first time tick falls 600 s after the start and the second 1200 s after it, each within
    // 1 s.
    assertEquals(start + 600, altitude.xAxis.tickValues.get(0), 1); // 10:10
    assertEquals(start + 1200, altitude.xAxis.tickValues.get(1), 1); // 10:20
    // Both graphs must share the same time ticks.
    assertEquals(altitude.xAxis.tickValues, speed.xAxis.tickValues);
  }

  @Test
  public void profileTabShowsTheRecordingTrackEachTimeItIsSelected() {
    MainActivity activity = TestTracks.startRecording(app);
    RecordingController recorder = app.getComponent().getRecordingController();
    TabLayout tabs = activity.findViewById(R.id.tbl_ma_tabbar);
    long time = System.currentTimeMillis() + 1000;
    for (int i = 0; i < 8; i++) {
      // A climb of eight fixes, each 10 s later, 0.0002° further north and 10 m higher.
      TestTracks.feed(app, time + i * 10_000L, 46.0 + i * 0.0002, 1500 + 10 * i, 2.5f);
    }
    waitForLocations(recorder, 8);
    tabs.getTabAt(3).select();
    draw(activity);
    SSGraphView altitude = activity.findViewById(R.id.altitude_graph_view);
    assertEquals(1537.9, altitude.dataSource.getYMax(), 0.1);
    assertEquals(Arrays.asList(1490.0, 1500.0, 1510.0, 1520.0, 1530.0), altitude.yAxis.tickValues);

    for (int i = 8; i < 16; i++) {
      // A descent of eight fixes, each 0.0007° further south and 25 m lower, starting from 1570 m.
      TestTracks.feed(app, time + i * 10_000L, 46.0016 - (i - 8) * 0.0007, 1570 - 25 * (i - 8), 8f);
    }
    waitForLocations(recorder, 16);
    // Leaving for tab 0 and selecting tab 3 again is what shows the graph taking in the descent.
    tabs.getTabAt(0).select();
    draw(activity);
    tabs.getTabAt(3).select();
    draw(activity);
    // shown again, the tab takes in the run down
    assertEquals(1472.7, altitude.dataSource.getYMin(), 0.1);
    assertEquals(Arrays.asList(1460.0, 1480.0, 1500.0, 1520.0, 1540.0), altitude.yAxis.tickValues);
  }

  private static void waitForLocations(RecordingController recorder, int count) {
    // Polls up to 200 times at 25 ms. The exact count is then asserted, so a lost fix fails here
    // rather than at the graph checks.
    for (int i = 0; i < 200 && recorder.getCurrentTrack().getTrackSegment().getLocations().size() < count; i++) {
      idle();
      try {
        Thread.sleep(25);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    assertEquals(count, recorder.getCurrentTrack().getTrackSegment().getLocations().size());
  }

  /**
   * Package-private so other tests in this package can use it.
   */
  static void draw(Activity activity) {
    View root = activity.getWindow().getDecorView();
    root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 480, 800);
    root.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
    idle();
  }
}
