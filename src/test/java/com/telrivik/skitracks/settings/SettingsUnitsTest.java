/*
 * Checks that choosing imperial units in the settings screen changes the main screen's statistics
 * once the user returns. The main activity opens settings for a result and is paused and stopped.
 * The captured intent then builds SettingsActivity, where the units row and its list dialog are
 * tapped. After that the main activity is restarted, and the same statistics view is read again.
 * The active unit's label has alpha 1.0 and the other's 0.3.
 */
package com.telrivik.skitracks.settings;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;
import com.telrivik.skitracks.AppTestCase;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.ViewIds;
import com.telrivik.skitracks.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SettingsUnitsTest extends AppTestCase {

  @Test
  public void switchingToImperialInSettingsChangesTheStatisticsTab() {
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    idle();
    View stats = main.get().findViewById(R.id.vp_ma_pager);
    assertEquals(1.0f, stats.findViewById(ViewIds.tv_sf_speed_kmh).getAlpha(), 0f);
    assertEquals(0.3f, stats.findViewById(ViewIds.tv_sf_speed_mph).getAlpha(), 0f);

    NavigationView drawer = main.get().findViewById(R.id.nav_view);
    drawer.getMenu().performIdentifierAction(R.id.nav_settings, 0);
    // The drawer's settings item starts settings for a result with request code 324.
    ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
    assertEquals(324, started.requestCode);
    // Stopping main here lets the later restart and resume run its path for coming back from
    // settings.
    main.pause().stop();

    ActivityController<SettingsActivity> settings =
        Robolectric.buildActivity(SettingsActivity.class, started.intent).setup();
    idle();
    PreferenceFragment fragment = (PreferenceFragment)
        settings.get().getFragmentManager().findFragmentById(android.R.id.content);
    ListPreference units = (ListPreference) fragment.findPreference("unit_preference");
    // the user taps the units row, then "Imperial" in the list it opens
    ListView rows = fragment.getView().findViewById(android.R.id.list);
    // Finds the units row by identity among the fragment's list adapter items.
    int row = indexOf(rows, units);
    rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
    // the list dialog is drawn on the next frame, and the user taps "Imperial" in it
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
    idle();
    // Item 1 of the opened list is the one stored as "Imperial".
    assertEquals("Imperial", units.getValue());
    settings.pause().stop().destroy();

    // The statistics view captured before is reused, so the resumed activity must update that same
    // view in place.
    main.restart().resume();
    idle();
    assertEquals(0.3f, stats.findViewById(ViewIds.tv_sf_speed_kmh).getAlpha(), 0f);
    assertEquals(1.0f, stats.findViewById(ViewIds.tv_sf_speed_mph).getAlpha(), 0f);
    // The distance label follows the speed label to miles.
    assertEquals(1.0f, stats.findViewById(ViewIds.tv_sf_distance_mi).getAlpha(), 0f);
    main.pause().stop().destroy();
  }

  /**
   * Compares adapter items by identity, and fails the test instead of returning -1 when the item
   * is missing.
   */
  private static int indexOf(ListView rows, Object item) {
    for (int i = 0; i < rows.getAdapter().getCount(); i++) {
      if (rows.getAdapter().getItem(i) == item) return i;
    }
    throw new AssertionError("no row for " + item);
  }
}
