/*
 * Opens a finished track's map screen, either straight from its intent or through the detail
 * screen's map button, and inspects the GoogleMap it drives: polylines, markers, playback movement
 * and trim. map() asks the MapView for its map and runs idle() so the callback has delivered it
 * before anything is read. The trim test also checks that storage holds the new trim times and
 * duration. It then checks that the detail screen, on receiving RESULT_OK, reloads and shows them.
 */
package com.telrivik.skitracks.maps;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.telrivik.skitracks.AppTestCase;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.dataobjects.CCTrackLocation;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;
import com.telrivik.skitracks.ui.history.HistoryDisplayActivity;
import com.telrivik.skitracks.ui.history.map.HistoryMapActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A finished track's map from its detail screen: polyline, pins, playback and trim. */
public class HistoryMapTest extends AppTestCase {

  @Test
  public void mapTypeTappedBeforeTheMapHasLoadedIsIgnored() {
    CCTrack track = TestTracks.liftAndRun(app, 20, 10, 60);
    Intent mapIntent = HistoryMapActivity.Companion.createIntent(app, track.getId());
    // Unlike setup(), this stops after resume and skips postCreate and visible, so the type button
    // is tapped before the map exists.
    HistoryMapActivity activity = Robolectric.buildActivity(HistoryMapActivity.class, mapIntent).create().start().resume().get();
    activity.findViewById(R.id.ib_mf_type).performClick(); // the map view has not handed over its map yet
    idle();
    // The early tap must neither crash nor keep the route from being drawn once the map arrives.
    assertEquals(1, map(activity).getPolylines().size());
  }

  @Test
  public void trackOfRoughFixesWithoutAFinishStillShowsItsRoute() {
    LocalTrackStorage storage = app.getComponent().getLocalTrackStorage();
    CCTrack rough = storage.insertTrack(CCTrack.Companion.createNew());
    rough.setStartDate(TestTracks.START);
    rough.setFinishDate(-1); // as a track file without a finish date gives it
    rough.setDuration(990);
    for (int i = 0; i < 100; i++) { // 50 m accuracy: no fix passes as plausible
      // Fixes are 10 s and 0.001° of latitude apart, each 5 m lower than the last.
      storage.saveTrackLocation(rough, new CCTrackLocation(0, TestTracks.START + 10 * i, 46.0 + 0.001 * i, 7.0, 1600 - 5 * i, 10, 180, 50, 5));
    }
    storage.updateTrack(rough);
    HistoryMapActivity activity = Robolectric.buildActivity(HistoryMapActivity.class, HistoryMapActivity.Companion.createIntent(app, rough.getId())).setup().get();
    idle();
    // More than 90 of the 100 fixes must still be drawn.
    assertTrue(map(activity).getPolylines().get(0).getPoints().size() > 90);
  }

  @Test
  public void historyMapPlaysBackAndTrimSavesNewTimes() {
    CCTrack track = TestTracks.liftAndRun(app, 20, 10, 60);
    HistoryDisplayActivity detail = Robolectric.buildActivity(HistoryDisplayActivity.class,
        HistoryDisplayActivity.HistoryDisplayIntentFactory.createIntent(app, track.getId(), track.getName())).setup().get();
    detail.findViewById(R.id.ib_hda_map).performClick();
    Intent mapIntent = shadowOf(detail).getNextStartedActivityForResult().intent;
    assertEquals(HistoryMapActivity.class.getName(), mapIntent.getComponent().getClassName());

    // The pre-trim start and 29-minute duration are recorded here to compare with the reloaded
    // values at the end.
    assertEquals("2021-01-10 10:00:00 +00:00", ((TextView) detail.findViewById(R.id.tv_sf_start)).getText().toString());
    assertEquals("00:29:00", ((TextView) detail.findViewById(R.id.tv_sf_duration_value)).getText().toString());
    ActivityController<HistoryMapActivity> controller = Robolectric.buildActivity(HistoryMapActivity.class, mapIntent).setup();
    HistoryMapActivity activity = controller.get();
    idle();
    GoogleMap map = map(activity);
    assertEquals(1, map.getPolylines().size());
    // 30 points, one fix per minute, so fix n lies at START + 60 n seconds.
    assertEquals(30, map.getPolylines().get(0).getPoints().size());
    assertEquals(46.0, map.getPolylines().get(0).getPoints().get(0).latitude, 1e-9);

    // playback: the marker starts at the first fix and moves along the track
    Marker playback = null;
    for (Marker m : map.getMarkers()) {
      // The playback marker is told from the pins by having no title and sitting on the first fix.
      if (m.getTitle() == null && m.getPosition().equals(new LatLng(46.0, 7.0))) playback = m;
    }
    assertNotNull(playback);
    activity.findViewById(R.id.btn_ppv_toggle).performClick();
    List<Double> latitudes = new ArrayList<>();
    for (int i = 0; i < 10; i++) {
      sleep(60);
      idle();
      latitudes.add(playback.getPosition().latitude);
    }
    // Ten samples 60 ms apart; the marker must have moved north along the track between the first
    // and the last.
    assertTrue(latitudes.toString(), latitudes.get(9) > latitudes.get(0));
    // The second toggle stops playback before trimming.
    activity.findViewById(R.id.btn_ppv_toggle).performClick();

    // trim: keep fixes 5..25 (10:05 to 10:25) and save
    activity.findViewById(R.id.btn_ppv_trim).performClick();
    idle();
    ((CrystalRangeSeekbar) activity.findViewById(R.id.crs_ppv_trim)).setMinStartValue(5).setMaxStartValue(25).apply();
    activity.findViewById(R.id.btn_ppv_trim_action).performClick();
    // Confirms the trim dialog through its positive button.
    DialogActionExtKt.getActionButton((MaterialDialog) ShadowDialog.getLatestDialog(), WhichButton.POSITIVE).performClick();
    // Saving completes later, so the result code is polled up to 100 times at 20 ms.
    for (int i = 0; i < 100 && shadowOf(activity).getResultCode() != Activity.RESULT_OK; i++) {
      sleep(20);
      idle();
    }
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    CCTrack stored = app.getComponent().getLocalTrackStorage().getTrackById(track.getId());
    assertEquals(TestTracks.START + 5 * 60, stored.getTrimStart(), 0);
    assertEquals(TestTracks.START + 25 * 60, stored.getTrimFinish(), 0);
    // 20 min is 25 − 5 fixes at 60 s each.
    assertEquals(20 * 60, stored.getTrackMetrics().getDuration(), 0);
    // Indices 5 through 25 inclusive leave 21 points on the polyline.
    assertEquals(21, map.getPolylines().get(0).getPoints().size());

    // the detail screen reloads on the result and shows the trimmed times
    controller.pause().stop().destroy();
    shadowOf(detail).receiveResult(mapIntent, Activity.RESULT_OK, null);
    idle();
    assertEquals("2021-01-10 10:05:00 +00:00", ((TextView) detail.findViewById(R.id.tv_sf_start)).getText().toString());
    assertEquals("00:20:00", ((TextView) detail.findViewById(R.id.tv_sf_duration_value)).getText().toString());
  }

  private static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  private static GoogleMap map(Activity activity) {
    // A one-element array lets the lambda store the map; it stays null if getMapAsync never calls
    // back.
    GoogleMap[] map = new GoogleMap[1];
    ((MapView) activity.findViewById(R.id.map_view_track)).getMapAsync(m -> map[0] = m);
    idle();
    return map[0];
  }
}
