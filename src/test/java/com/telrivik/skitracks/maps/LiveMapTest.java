/*
 * Starts a recording from the main screen, switches its pager to the map page and feeds six fixes.
 * It then waits until a polyline holds all six before checking the line, the start pin and the
 * camera. points() reports the longest polyline and returns 0 for a map not yet delivered, so the
 * wait loop keeps polling.
 */
package com.telrivik.skitracks.maps;


import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.tabs.TabLayout;
import com.telrivik.skitracks.AppTestCase;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.ui.main.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's map page (tab 1) while a recording started from the FAB receives fixes. */
public class LiveMapTest extends AppTestCase {

  @Test
  public void liveRecordingShowsPolylineAndStartPin() {
    MainActivity activity = TestTracks.startRecording(app);
    ((TabLayout) activity.findViewById(R.id.tbl_ma_tabbar)).getTabAt(1).select();
    idle();
    assertEquals(1, ((ViewPager) activity.findViewById(R.id.vp_ma_pager)).getCurrentItem());
    // Fix timestamps begin 1 s ahead of now and step 10 s, so each one is newer than the last.
    long time = System.currentTimeMillis() + 1000;
    for (int i = 0; i < 6; i++) {
      // Each fix is 0.0002° further north, so the sixth (i = 5) lies at 46.001.
      TestTracks.feed(app, time + i * 10_000L, 46.0 + i * 0.0002, 1500 + 10 * i, 2.5f);
    }

    GoogleMap[] map = new GoogleMap[1];
    ((MapView) activity.findViewById(R.id.map_view_track)).getMapAsync(m -> map[0] = m);
    for (int i = 0; i < 100 && points(map[0]) < 6; i++) {
      idle();
      sleep();
    }
    // The most recently added polyline is the one checked.
    Polyline line = map[0].getPolylines().get(map[0].getPolylines().size() - 1);
    assertEquals(6, line.getPoints().size());
    assertEquals(46.001, line.getPoints().get(5).latitude, 1e-9);
    boolean startPin = false;
    for (Marker marker : map[0].getMarkers()) {
      // A start pin needs both a title beginning with the start label and a latitude exactly equal
      // to the first fix.
      startPin |= marker.getTitle() != null && marker.getTitle().startsWith(app.getString(R.string.start))
          && marker.getPosition().latitude == 46.0;
    }
    assertTrue(startPin);
    // The camera's target latitude must be the first fix's.
    assertEquals(46.0, map[0].getCameraPosition().target.latitude, 1e-9);
  }

  private static int points(GoogleMap map) {
    int n = 0;
    if (map != null) for (Polyline p : map.getPolylines()) n = Math.max(n, p.getPoints().size());
    return n;
  }

  private static void sleep() {
    try {
      Thread.sleep(25);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }
}
