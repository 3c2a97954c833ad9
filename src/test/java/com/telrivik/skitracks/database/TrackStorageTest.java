/*
 * Round-trip tests for the LocalTrackStorage that the app's component provides. One test walks a
 * track through the calls a recording makes, then hides, restores and deletes it, and checks that
 * no row is left in any child table. The other stores a track the way a downloaded one arrives and
 * then replaces its sections. Reads go back through the storage, or through raw SQL on
 * TrackDatabase where only table contents can show what a delete removed. find and count are small
 * helpers for lookups by id and for row counts.
 */
package com.telrivik.skitracks.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telrivik.skitracks.AppTestCase;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.dataobjects.CCTrackLocation;
import com.telrivik.skitracks.dataobjects.CCTrackMetrics;
import com.telrivik.skitracks.dataobjects.CCTrackPhoto;
import com.telrivik.skitracks.dataobjects.CCTrackSection;
import com.telrivik.skitracks.dataobjects.SegmentKind;
import com.telrivik.skitracks.dataobjects.WinterActivityType;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The app's track storage (DatabaseTrackStorage over TrackDatabase) as the app's component gives it. */
public class TrackStorageTest extends AppTestCase {

  @Test
  public void recordedTrackIsSavedReadBackHiddenRestoredAndDeleted() {
    LocalTrackStorage storage = app.getComponent().getLocalTrackStorage();

    // as RecordingController records: insert, save each location, sections, then finish
    CCTrack track = storage.insertTrack(CCTrack.Companion.createNew());
    for (int i = 0; i < 3; i++) {
      // Times 10 s apart and altitudes 2000, 1950 and 1900 m.
      storage.saveTrackLocation(track, new CCTrackLocation(0, 1000.0 + 10 * i, 46.0 + 0.001 * i, 7.0,
          2000.0 - 50 * i, 8.0, 90.0, 5.0, 9.0));
    }
    CCTrackSection run = new CCTrackSection();
    run.setName("Run 1");
    run.setLegacyType(SegmentKind.SKI_RUN);
    run.setType(WinterActivityType.WINTER_SKI_RUN);
    run.setStartTime(1000.0);
    run.setFinishTime(1020.0);
    run.getMetrics().setTime(20.0);
    run.getMetrics().setDistance(300.0);
    run.getMetrics().setStartAltitude(2000.0);
    // The section is only added to the segment in memory; the replaceCurrentRecordingTrack call
    // below is what writes it.
    track.getTrackSegment().getSections().add(run);
    storage.replaceCurrentRecordingTrack(track);
    track.getTrackMetrics().setDistance(300.0);
    track.getTrackMetrics().setMaxSpeed(12.5);
    track.setName("Morning");
    // The name and metrics were changed before these saves, and the read-back checks that each
    // change reached the store.
    storage.finishTrack(track);
    storage.updateTrack(track);
    storage.saveTrackMetrics(track.getTrackMetrics());
    storage.saveTrackPhoto(track, new CCTrackPhoto("photo.jpg", "photo.jpg"));

    CCTrack read = find(storage.getHistoryTracks(false), track.getId());
    assertNotNull(read);
    assertEquals("Morning", read.getName());
    assertEquals(300.0, read.getTrackMetrics().getDistance(), 0);
    assertEquals(12.5, read.getTrackMetrics().getMaxSpeed(), 0);
    assertEquals(track.getTrackSegment().getId(), read.getTrackSegment().getId());
    CCTrackSection section = read.getTrackSegment().getSections().get(0);
    assertEquals("Run 1", section.getName());
    assertEquals(WinterActivityType.WINTER_SKI_RUN, section.getType());
    assertEquals(SegmentKind.SKI_RUN, section.getLegacyType());
    assertEquals(300.0, section.getMetrics().getDistance(), 0);
    // The start altitude was set and the finish altitude left unset, which reads back as null
    // rather than 0.
    assertEquals(Double.valueOf(2000.0), section.getMetrics().getStartAltitude());
    assertNull(section.getMetrics().getFinishAltitude());
    List<CCTrackLocation> locations = storage.getTrackLocations(read);
    assertEquals(3, locations.size());
    // The third location: 2000 − 2 × 50 = 1900.
    assertEquals(1900.0, locations.get(2).getAltitude(), 0);
    assertEquals("photo.jpg", storage.getTrackPhotos(read).get(0).getImage());
    // getPhotoTrack leads from a photo back to its track.
    assertEquals("Morning", storage.getPhotoTrack(storage.getTrackPhotos(read).get(0)).getName());

    // the history list hides (visible = 0) and restores it, as TrackPickerPresenter does
    storage.hideTrack(read);
    assertNull(find(storage.getHistoryTracks(false), track.getId()));
    assertFalse(find(storage.getHistoryTracks(true), track.getId()).isVisible());
    // Restoring is just setVisible followed by updateTrack; there is no separate storage call for
    // it.
    read.setVisible(true);
    storage.updateTrack(read);
    assertNotNull(find(storage.getHistoryTracks(false), track.getId()));

    // After the delete, each child table is queried directly for rows of this track or its
    // segment, and every count must be zero.
    storage.deleteTrack(read);
    assertNull(storage.getTrackById(track.getId()));
    SQLiteDatabase db = app.getDataStore().getReadableDatabase();
    String[] id = {String.valueOf(track.getId())};
    assertEquals(0, count(db, "SELECT id FROM track_segment WHERE track = ?", id));
    assertEquals(0, count(db, "SELECT id FROM track_metrics WHERE track = ?", id));
    assertEquals(0, count(db, "SELECT id FROM track_photo WHERE track = ?", id));
    // Locations and sections are keyed by segment id, not track id.
    String[] segment = {String.valueOf(track.getTrackSegment().getId())};
    assertEquals(0, count(db, "SELECT id FROM track_location WHERE segment = ?", segment));
    assertEquals(0, count(db, "SELECT id FROM track_section WHERE segment = ?", segment));
  }

  @Test
  public void syncedTrackIsImportedWithItsRows() {
    LocalTrackStorage storage = app.getComponent().getLocalTrackStorage();

    // as NewActivitySyncTask stores a track it downloaded
    CCTrack track = CCTrack.Companion.createNew();
    track.setVisible(true);
    track.setStartDate(5000.0);
    // importTrack gives the track its id, which the metrics and the photo then point to.
    storage.importTrack(track);
    CCTrackMetrics metrics = track.getTrackMetrics();
    metrics.setTrackId(track.getId());
    metrics.setDistanceDescended(4200.0);
    storage.createTrackMetrics(metrics);
    // The segment id is set to what getTrackSegmentCount returns for this track, before the
    // locations and the section refer to it.
    track.getTrackSegment().setId(storage.getTrackSegmentCount(track));
    track.getTrackSegment().getLocations().add(new CCTrackLocation(0, 5000.0, 46.0, 7.0, 1500.0, 1.0, 0.0, 5.0, 5.0));
    storage.saveTrackLocations(track.getTrackSegment().getLocations(), track.getTrackSegment());
    CCTrackSection lift = new CCTrackSection();
    lift.setName("Lift 1");
    lift.setType(WinterActivityType.WINTER_SKI_LIFT);
    lift.setSegmentId(track.getTrackSegment().getId());
    storage.saveTrackSections(java.util.Collections.singletonList(lift));
    CCTrackPhoto photo = new CCTrackPhoto("remote.jpg", "remote.jpg");
    photo.setTrackID(track.getId());
    storage.saveTrackPhotoData(photo);

    CCTrack read = storage.getTrackById(track.getId());
    assertEquals(5000.0, read.getStartDate(), 0);
    assertEquals(4200.0, read.getTrackMetrics().getDistanceDescended(), 0);
    assertEquals("Lift 1", read.getTrackSegment().getSections().get(0).getName());
    assertEquals(1500.0, storage.getTrackLocations(read).get(0).getAltitude(), 0);
    // The id the photo got when saved must equal the stored row's id.
    assertEquals(photo.getId(), storage.getAllTrackPhotosForTrack(track.getId()).get(0).getId());
    // imported tracks are finished ones: listed in history, never the recording track
    assertNotNull(find(storage.getHistoryTracks(false), track.getId()));

    // a later remote update (UpdateActivitySyncTask) replaces the segment's sections, not adds to them
    CCTrackSection run = new CCTrackSection();
    run.setName("Run 1");
    read.getTrackSegment().setSections(new java.util.ArrayList<>(java.util.Collections.singletonList(run)));
    // Called with an already finished track; the single section read back shows that the lift was
    // replaced rather than added to.
    storage.replaceCurrentRecordingTrack(read);
    List<CCTrackSection> sections = storage.getTrackById(track.getId()).getTrackSegment().getSections();
    assertEquals(1, sections.size());
    assertEquals("Run 1", sections.get(0).getName());
  }

  /**
   * Linear search by id that returns null when the track is absent, which the hidden-track and
   * delete checks rely on.
   */
  private static CCTrack find(List<CCTrack> tracks, int id) {
    for (CCTrack t : tracks) {
      if (t.getId() == id) return t;
    }
    return null;
  }

  private static int count(SQLiteDatabase db, String sql, String[] args) {
    // The cursor is closed by try-with-resources, and getCount counts every row of the result.
    try (Cursor cursor = db.rawQuery(sql, args)) {
      return cursor.getCount();
    }
  }
}
