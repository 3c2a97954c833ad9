/*
 * Checks the schema upgrade by writing a version-1 database file by hand, reopening the app's
 * TrackDatabase over it, and reading the old rows back through LocalTrackStorage. versionOneFile
 * must come first because it closes the app's store and replaces its file. The rows are inserted
 * next, then setVersion(1) and close, so open() finds an old file and upgrades it. One test covers
 * a broken, a complete and an unfinished track; the other covers a file holding finished tracks
 * only.
 */
package com.telrivik.skitracks.database;

import android.database.sqlite.SQLiteDatabase;

import com.telrivik.skitracks.AppTestCase;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.dataobjects.CCTrackSection;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;

import org.junit.Test;

import java.io.File;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A version-1 store file (as the first release wrote it) opened by the app's TrackDatabase. */
public class TrackDatabaseUpgradeTest extends AppTestCase {

  @Test
  public void versionOneFileIsUpgradedWithItsTracksRepairedAndListed() {
    TrackDatabase store = app.getDataStore();
    SQLiteDatabase old = versionOneFile(store);
    // 1: finished but its duration never written; 2: a complete track; 3: the one still recording
    old.execSQL("INSERT INTO track (id, name, start_date, duration) VALUES (?, ?, ?, ?)", new Object[]{1, "Broken", 1000.0, 0.0});
    old.execSQL("INSERT INTO track (id, name, start_date, finish_date, duration) VALUES (?, ?, ?, ?, ?)", new Object[]{2, "Complete", 3000.0, 3600.0, 600.0});
    old.execSQL("INSERT INTO track (id, name, start_date, duration) VALUES (?, ?, ?, ?)", new Object[]{3, "Recording", 9000.0, 0.0});
    old.execSQL("INSERT INTO track_segment (id, track) VALUES (?, ?)", new Object[]{7, 1});
    // Locations at 1200 and 1500: the repaired finish is the last timestamp, 1500, and the
    // duration is 1500 − 1000 = 500.
    old.execSQL("INSERT INTO track_location (segment, timestamp, altitude) VALUES (?, ?, ?)", new Object[]{7, 1200.0, 2100.0});
    old.execSQL("INSERT INTO track_location (segment, timestamp, altitude) VALUES (?, ?, ?)", new Object[]{7, 1500.0, 1800.0});
    // Only track 2 gets a metrics row, read back as its distance.
    old.execSQL("INSERT INTO track_metrics (track, distance) VALUES (?, ?)", new Object[]{2, 4200.0});
    // The version-1 photo table has no Parse id column, so the id is expected to read back null.
    old.execSQL("INSERT INTO track_photo (track, image, thumbnail) VALUES (?, ?, ?)", new Object[]{1, "old.jpg", "old.jpg"});
    // User version 1 is what makes the next open() upgrade from the first schema.
    old.setVersion(1);
    old.close();

    store.open();
    LocalTrackStorage storage = app.getComponent().getLocalTrackStorage();

    // 12 is the schema version the store must end at.
    assertEquals(12, store.getReadableDatabase().getVersion());
    List<CCTrack> history = storage.getHistoryTracks(false);
    // Two entries: track 3, which has no finish, is kept out of history and comes back as the
    // current recording track instead.
    assertEquals(2, history.size());
    // Complete (start 3000) is listed before Broken (start 1000).
    CCTrack complete = history.get(0);
    CCTrack repaired = history.get(1);
    assertEquals("Complete", complete.getName());
    assertEquals(4200.0, complete.getTrackMetrics().getDistance(), 0);
    // visible and include-in-season did not exist in version 1, yet old rows come out with both
    // true.
    assertTrue(complete.isVisible() && complete.isIncludeInSeason());
    assertEquals("Broken", repaired.getName());
    assertEquals(1500.0, repaired.getFinishDate(), 0);
    assertEquals(500.0, repaired.getDuration(), 0);
    assertEquals(2, storage.getTrackLocations(repaired).size());
    assertEquals("old.jpg", storage.getTrackPhotos(repaired).get(0).getImage());
    assertNull(storage.getTrackPhotos(repaired).get(0).getParseID());
    assertEquals("Recording", storage.getCurrentRecordingTrack().getName());

    // the tables carry the newest columns: a section with metrics and a synced track save and read back
    CCTrackSection section = new CCTrackSection();
    section.setName("Run 1");
    section.setComment("fresh snow");
    section.setSegmentId(repaired.getTrackSegment().getId());
    section.getMetrics().setTime(60.0);
    section.getMetrics().setVertical(-300.0);
    storage.saveTrackSections(Collections.singletonList(section));
    // The sync identifier and Parse id columns are also absent from the version-1 track table.
    complete.setSyncIdentifier("abc");
    complete.setParseId("remote1");
    storage.updateTrack(complete);
    // Read back by id rather than from the objects in memory, so the values must have come from
    // the store.
    CCTrack reread = storage.getTrackById(repaired.getId());
    assertEquals("fresh snow", reread.getTrackSegment().getSections().get(0).getComment());
    assertEquals(-300.0, reread.getTrackSegment().getSections().get(0).getMetrics().getVertical(), 0);
    assertEquals("abc", storage.getTrackById(complete.getId()).getSyncIdentifier());
    assertEquals("remote1", storage.getTrackById(complete.getId()).getParseId());
  }

  @Test
  public void versionOneFileOfFinishedTracksOnlyListsThemAll() {
    TrackDatabase store = app.getDataStore();
    SQLiteDatabase old = versionOneFile(store);
    old.execSQL("INSERT INTO track (id, name, start_date, finish_date, duration) VALUES (?, ?, ?, ?, ?)", new Object[]{2, "Complete", 3000.0, 3600.0, 600.0});
    old.setVersion(1);
    old.close();

    store.open();
    List<CCTrack> history = app.getComponent().getLocalTrackStorage().getHistoryTracks(false);
    // With no unfinished row in the file, the one finished track must still be listed.
    assertEquals(1, history.size());
    assertEquals("Complete", history.get(0).getName());
  }

  /** Closes the app's store and puts a version-1 file with the first release's tables in its place. */
  private SQLiteDatabase versionOneFile(TrackDatabase store) {
    // Closed first so the app holds no connection to the file while it is deleted.
    store.close();
    File file = app.getDatabasePath("SkiTracksData.sqlite");
    // deleteDatabase also removes the journal and WAL side files, so nothing from the newer schema
    // survives.
    SQLiteDatabase.deleteDatabase(file);
    SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
    // The first schema's track table: no visible, season, sync identifier or Parse id columns.
    old.execSQL("CREATE TABLE \"track\"(id INTEGER PRIMARY KEY AUTOINCREMENT,\"name\" TEXT NOT NULL DEFAULT \"New Track\",\"comment\" TEXT,\"start_date\" REAL NOT NULL DEFAULT 0.0,\"finish_date\" REAL NOT NULL DEFAULT 0.0,\"duration\" REAL NOT NULL DEFAULT 0.0,\"user\" INTEGER NOT NULL DEFAULT 0,\"route\" INTEGER NOT NULL DEFAULT 0,\"tz\" INTEGER NOT NULL DEFAULT \"Z\",\"rating\" INTEGER NOT NULL DEFAULT 0,\"activity\" INTEGER NOT NULL DEFAULT 0,\"weather_conditions\" INTEGER NOT NULL DEFAULT 0,\"snow_conditions\" INTEGER NOT NULL DEFAULT 0)");
    old.execSQL("CREATE TABLE \"track_segment\" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT,\"track\" INTEGER NOT NULL DEFAULT -1 REFERENCES track(id) ON DELETE CASCADE)");
    old.execSQL("CREATE TABLE \"track_location\"(id INTEGER PRIMARY KEY AUTOINCREMENT,\"segment\" INTEGER NOT NULL,\"timestamp\" REAL NOT NULL DEFAULT -1,\"latitude\" REAL NOT NULL DEFAULT -1,\"longitude\" REAL NOT NULL DEFAULT -1,\"altitude\" REAL NOT NULL DEFAULT -1,\"velocity\" REAL NOT NULL DEFAULT -1,\"heading\" REAL NOT NULL DEFAULT -1,\"haccuracy\" REAL NOT NULL DEFAULT -1,\"vaccuracy\" REAL NOT NULL DEFAULT -1,FOREIGN KEY (\"segment\") REFERENCES \"track_segment\" (\"id\") ON DELETE CASCADE)");
    old.execSQL("CREATE TABLE \"track_metrics\"(id INTEGER PRIMARY KEY AUTOINCREMENT,\"track\" INTEGER,\"velocity_max\" REAL NOT NULL DEFAULT 0.0,\"velocity_ascent_max\" REAL NOT NULL DEFAULT 0.0,\"velocity_descent_max\" REAL NOT NULL DEFAULT 0.0,\"velocity_moving_avg\" REAL NOT NULL DEFAULT 0.0,\"velocity_avg\" REAL NOT NULL DEFAULT 0.0,\"velocity_ascent_moving_avg\" REAL NOT NULL DEFAULT 0.0,\"velocity_descent_moving_avg\" REAL NOT NULL DEFAULT 0.0,\"distance\" REAL NOT NULL DEFAULT 0.0,\"distance_ascent\" REAL NOT NULL DEFAULT 0.0,\"distance_descent\" REAL NOT NULL DEFAULT 0.0,\"altitude_total\" REAL NOT NULL DEFAULT 0.0,\"altitude_ascent\" REAL NOT NULL DEFAULT 0.0,\"altitude_descent\" REAL NOT NULL DEFAULT 0.0,\"altitude_start\" REAL NOT NULL DEFAULT 0.0,\"altitude_finish\" REAL NOT NULL DEFAULT 0.0,\"altitude_max\" REAL NOT NULL DEFAULT -99999.0,\"altitude_min\" REAL NOT NULL DEFAULT -99999.0,\"vertical_ascent_steepness_max\" REAL NOT NULL DEFAULT 0.0,\"vertical_descent_steepness_max\" REAL NOT NULL DEFAULT 0.0,\"vertical_ascent_speed_max\" REAL NOT NULL DEFAULT 0.0,\"vertical_descent_speed_max\" REAL NOT NULL DEFAULT 0.0,\"profile_distance\" REAL NOT NULL DEFAULT 0.0,\"duration\" INTEGER NOT NULL DEFAULT 0.0,\"ascents\" INTEGER NOT NULL DEFAULT 0.0,\"descents\" INTEGER NOT NULL DEFAULT 0.0,\"laps\" INTEGER NOT NULL DEFAULT 0.0, FOREIGN KEY (\"track\") REFERENCES \"track\" (\"id\") ON DELETE SET NULL)");
    old.execSQL("CREATE TABLE \"track_photo\" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT,\"track\" INTEGER NOT NULL DEFAULT -1,\"timestamp\" REAL NOT NULL DEFAULT -1,\"latitude\" REAL NOT NULL DEFAULT -1,\"longitude\" REAL NOT NULL DEFAULT -1,\"altitude\" REAL NOT NULL DEFAULT -1,\"haccuracy\" REAL NOT NULL DEFAULT -1,\"vaccuracy\" REAL NOT NULL DEFAULT -1,\"image\" TEXT,\"thumbnail\" TEXT, FOREIGN KEY (\"track\") REFERENCES \"track\" (\"id\") ON DELETE CASCADE)");
    // The first schema had a user table; no test writes to it.
    old.execSQL("CREATE TABLE \"user\" (\"id\" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\"name\" TEXT NOT NULL DEFAULT \"User\",\"password\" TEXT NOT NULL,\"passwordhint\" TEXT,\"admin\" INTEGER NOT NULL DEFAULT -1)");
    // Returned open with user version still 0, as for any new SQLite file; callers must set
    // version 1 before closing it.
    return old;
  }
}
