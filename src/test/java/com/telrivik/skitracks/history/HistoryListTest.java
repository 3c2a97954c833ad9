/*
 * Walks the history from the main menu. Stored tracks fall into seasons, and a season opens its
 * track list. Each sort option and the direction swap reorder that list. A swipe deletes a track
 * with undo from the snackbar, and tapping a row opens the detail screen. addTrack writes each
 * track through LocalTrackStorage, and names reads the visible rows in order.
 */
package com.telrivik.skitracks.history;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.telrivik.skitracks.AppTestCase;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;
import com.telrivik.skitracks.ui.history.HistoryDisplayActivity;
import com.telrivik.skitracks.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HistoryListTest extends AppTestCase {

  /**
   * Inserts and finishes the track, saves its metrics, then updates the track so the rating is
   * stored. The average speed is distance over duration, e.g. 9000 m / 1800 s = 5 m/s for alpha.
   */
  private CCTrack addTrack(String name, String isoStart, double distance, double maxSpeed, double duration, int rating) {
    LocalTrackStorage storage = app.getComponent().getLocalTrackStorage();
    CCTrack track = new CCTrack();
    track.setName(name);
    track.setStartDate(org.joda.time.DateTime.parse(isoStart).getMillis() / 1000.0);
    track.setFinishDate(track.getStartDate() + duration);
    track.setVisible(true);
    storage.insertTrack(track);
    storage.finishTrack(track);
    track.getTrackMetrics().setDistance(distance);
    track.getTrackMetrics().setMaxSpeed(maxSpeed);
    track.getTrackMetrics().setAverageSpeed(distance / duration);
    track.getTrackMetrics().setDuration(duration);
    storage.saveTrackMetrics(track.getTrackMetrics());
    track.setRating(rating);
    storage.updateTrack(track);
    return track;
  }

  /**
   * Measuring and laying out at 480 by 4000 px makes the RecyclerView create its rows. Only rows
   * laid out within that height are read, in screen order.
   */
  private static List<String> names(RecyclerView list) {
    list.measure(0, 0);
    list.layout(0, 0, 480, 4000);
    List<String> names = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) {
      names.add(((TextView) list.getChildAt(i).findViewById(R.id.cellName)).getText().toString());
    }
    return names;
  }

  @Test
  public void seasonsLeadToSortableTracksWithDeleteUndoAndDetail() throws Exception {
    addTrack("Bravo", "2021-01-10T10:00:00Z", 5000, 20, 3600, 3);
    addTrack("alpha", "2021-02-10T10:00:00Z", 9000, 15, 1800, 5);
    addTrack("Charlie", "2020-12-10T10:00:00Z", 1000, 25, 7200, 1);
    addTrack("Older", "2020-03-01T10:00:00Z", 2000, 10, 600, 2);

    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    NavigationView nav = main.findViewById(R.id.nav_view);
    main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_history));
    Intent historyIntent = shadowOf(main).getNextStartedActivity();
    HistorySelectionActivity history = Robolectric.buildActivity(HistorySelectionActivity.class, historyIntent).setup().get();
    idle();

    RecyclerView seasons = history.findViewById(R.id.season_recycler_view);
    seasons.measure(0, 0);
    seasons.layout(0, 0, 480, 2000);
    // Bravo, alpha and Charlie fall between December 2020 and February 2021, and Older falls in
    // March 2020, so two seasons show, newest first.
    assertEquals(2, seasons.getChildCount());
    assertEquals("2020/2021", ((TextView) seasons.getChildAt(0).findViewById(R.id.season_cell_title)).getText().toString());
    assertEquals("2019/2020", ((TextView) seasons.getChildAt(1).findViewById(R.id.season_cell_title)).getText().toString());
    assertTrue(seasons.getChildAt(0).performClick());
    idle();

    RecyclerView tracks = history.findViewById(R.id.tl_recycler_view);
    Spinner spinner = history.findViewById(R.id.sp_ah_sorting);
    assertEquals(View.VISIBLE, spinner.getVisibility());
    // Every option sorts descending by default. Max speed 25, 20, 15 and duration 7200, 3600, 1800
    // s put Charlie first. Distance, average speed (0.14, 1.39, 5 m/s) and rating 1, 3, 5 put
    // alpha first. The name sort ignores case; by char code, lowercase alpha would come first in
    // descending order.
    List<List<String>> expected = Arrays.asList(
        Arrays.asList("alpha", "Bravo", "Charlie"),   // date, newest first
        Arrays.asList("Charlie", "Bravo", "alpha"),   // A-Z, descending
        Arrays.asList("alpha", "Bravo", "Charlie"),   // distance
        Arrays.asList("alpha", "Bravo", "Charlie"),   // average speed
        Arrays.asList("Charlie", "Bravo", "alpha"),   // max speed
        Arrays.asList("Charlie", "Bravo", "alpha"),   // duration
        Arrays.asList("alpha", "Bravo", "Charlie"));  // rating
    for (int i = 0; i < expected.size(); i++) {
      spinner.setSelection(i);
      idle();
      assertEquals("sort " + i, expected.get(i), names(tracks));
    }
    // Swapping direction after the rating sort gives ascending ratings 1, 3, 5.
    shadowOf(history).clickMenuItem(R.id.action_swap_direction);
    idle();
    assertEquals(Arrays.asList("Charlie", "Bravo", "alpha"), names(tracks));

    // swipe "Bravo" away, then undo from the snackbar
    ItemTouchHelper touchHelper = (ItemTouchHelper) tracks.getItemDecorationAt(0);
    // mCallback is private in ItemTouchHelper, so reflection calls its onSwiped directly, as a
    // finished swipe would. The helper is taken to be the list's first item decoration.
    Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
    callback.setAccessible(true);
    ((ItemTouchHelper.Callback) callback.get(touchHelper)).onSwiped(tracks.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
    idle();
    assertEquals(Arrays.asList("Charlie", "alpha"), names(tracks));
    // The delete reaches storage at once: four stored tracks become three before any undo.
    assertEquals(3, app.getComponent().getLocalTrackStorage().getHistoryTracks(false).size());
    View undo = null;
    // Advances the main looper in 50 ms steps, at most 100 times, until the snackbar's action view
    // is in the window.
    for (int i = 0; i < 100 && undo == null; i++) {
      shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
      undo = history.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action);
    }
    undo.performClick();
    idle();
    assertEquals(Arrays.asList("Charlie", "Bravo", "alpha"), names(tracks));
    // Undo returns the track to its sorted place in the list and to storage.
    assertEquals(4, app.getComponent().getLocalTrackStorage().getHistoryTracks(false).size());

    // Row 2 in ascending rating order is alpha, whose name is handed to the detail screen.
    tracks.getChildAt(2).performClick();
    Intent detail = shadowOf(history).getNextStartedActivity();
    assertEquals(HistoryDisplayActivity.class.getName(), detail.getComponent().getClassName());
    assertEquals("alpha", detail.getStringExtra("track_name"));
  }
}
