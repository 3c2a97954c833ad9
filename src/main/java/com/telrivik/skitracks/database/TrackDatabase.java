/*
 * Stores ski tracks in an on-device SQLite database through SQLiteOpenHelper: onCreate builds the
 * version 12 schema, and onUpgrade brings older files up to it one step at a time. A track row is
 * linked by its id to a metrics row, segment rows and photo rows, while locations and sections are
 * linked by segment id. The database field is null until open() succeeds, and every read and write
 * method below uses it. Reads go through queryTracks, which turns each track row into a CCTrack
 * and attaches its metrics and its segment with that segment's sections. Writes map objects to
 * ContentValues through the private *ToValues helpers. loadTracks lists only rows whose flags
 * value is 1, while the lookups built on findFirstTrack other than findTrackById look for flags 0.
 */
package com.telrivik.skitracks.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.telrivik.skitracks.dataobjects.ActivityType;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.dataobjects.CCTrackLocation;
import com.telrivik.skitracks.dataobjects.CCTrackMetrics;
import com.telrivik.skitracks.dataobjects.CCTrackPhoto;
import com.telrivik.skitracks.dataobjects.CCTrackSection;
import com.telrivik.skitracks.dataobjects.CCTrackSegment;
import com.telrivik.skitracks.dataobjects.SegmentKind;
import com.telrivik.skitracks.dataobjects.SnowCondition;
import com.telrivik.skitracks.dataobjects.WinterActivityType;
import com.telrivik.skitracks.dataobjects.Weather;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class TrackDatabase extends SQLiteOpenHelper {
    /**
     * Writable handle set by open(). It stays null, or keeps its old value, when opening throws,
     * because open() only logs the error.
     */
    private SQLiteDatabase database;

    public TrackDatabase(Context context) {
        // Version 12 is the target that onUpgrade steps up to. The helper calls onCreate for a new
        // file, and onUpgrade or onDowngrade when a stored file has a different version.
        super(context, "SkiTracksData.sqlite", null, 12);
    }

    /**
     * Each table is dropped before it is created, so this always builds the full version 12 schema
     * from nothing, even if leftover tables exist.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS \"track\"");
        // Dates, durations and trim bounds are REAL. created, modified and sensor_data_modified
        // hold seconds, which cursorToTrack multiplies by 1000 to get milliseconds.
        db.execSQL("CREATE TABLE\"track\"(id INTEGER PRIMARY KEY AUTOINCREMENT,\"name\" TEXT NOT NULL DEFAULT \"New Track\",\"comment\" TEXT,\"start_date\" REAL NOT NULL DEFAULT 0.0,\"finish_date\" REAL NOT NULL DEFAULT 0.0,\"duration\" REAL NOT NULL DEFAULT 0.0,\"user\" INTEGER NOT NULL DEFAULT 0,\"route\" INTEGER NOT NULL DEFAULT 0,\"tz\" INTEGER NOT NULL DEFAULT \"Z\",\"rating\" INTEGER NOT NULL DEFAULT 0,\"activity\" INTEGER NOT NULL DEFAULT 0,\"weather_conditions\" INTEGER NOT NULL DEFAULT 0,\"snow_conditions\" INTEGER NOT NULL DEFAULT 0,\"flags\" INTEGER NOT NULL DEFAULT 0,\"include_in_season\" INTEGER NOT NULL DEFAULT 1,\"trim_start\" REAL NOT NULL DEFAULT 0.0,\"trim_finish\" REAL NOT NULL DEFAULT 0.0,\"visible\" INTEGER NOT NULL DEFAULT 1,\"created\" REAL,\"modified\" REAL,\"parse_id\" TEXT,\"platform\" TEXT,\"sensor_data_modified\" REAL,\"barometer\" INTEGER NOT NULL DEFAULT 0,\"sync_version\" INTEGER NOT NULL DEFAULT 0,\"sync_identifier\" TEXT);");
        db.execSQL("DROP TABLE IF EXISTS \"track_location\"");
        // Each location belongs to a segment row. ON DELETE CASCADE removes a segment's locations
        // along with it while foreign key enforcement is on.
        db.execSQL("CREATE TABLE \"track_location\"(id INTEGER PRIMARY KEY AUTOINCREMENT,\"segment\" INTEGER NOT NULL,\"timestamp\" REAL NOT NULL DEFAULT -1,\"latitude\" REAL NOT NULL DEFAULT -1,\"longitude\" REAL NOT NULL DEFAULT -1,\"altitude\" REAL NOT NULL DEFAULT -1,\"velocity\" REAL NOT NULL DEFAULT -1,\"heading\" REAL NOT NULL DEFAULT -1,\"haccuracy\" REAL NOT NULL DEFAULT -1,\"vaccuracy\" REAL NOT NULL DEFAULT -1,FOREIGN KEY (\"segment\") REFERENCES \"track_segment\" (\"id\") ON DELETE CASCADE);");
        db.execSQL("DROP TABLE IF EXISTS \"track_metrics\"");
        // altitude_max and altitude_min default to -99999.0 and every other metric defaults to
        // 0.0. insertMetrics sets only the track column and relies on these defaults. Deleting the
        // track sets this row's track to NULL instead of removing the row.
        db.execSQL("CREATE TABLE \"track_metrics\"(id INTEGER PRIMARY KEY AUTOINCREMENT,\"track\" INTEGER,\"velocity_max\" REAL NOT NULL DEFAULT 0.0,\"velocity_ascent_max\" REAL NOT NULL DEFAULT 0.0,\"velocity_descent_max\" REAL NOT NULL DEFAULT 0.0,\"velocity_moving_avg\" REAL NOT NULL DEFAULT 0.0,\"velocity_avg\" REAL NOT NULL DEFAULT 0.0,\"velocity_ascent_moving_avg\" REAL NOT NULL DEFAULT 0.0,\"velocity_descent_moving_avg\" REAL NOT NULL DEFAULT 0.0,\"distance\" REAL NOT NULL DEFAULT 0.0,\"distance_ascent\" REAL NOT NULL DEFAULT 0.0,\"distance_descent\" REAL NOT NULL DEFAULT 0.0,\"altitude_total\" REAL NOT NULL DEFAULT 0.0,\"altitude_ascent\" REAL NOT NULL DEFAULT 0.0,\"altitude_descent\" REAL NOT NULL DEFAULT 0.0,\"altitude_start\" REAL NOT NULL DEFAULT 0.0,\"altitude_finish\" REAL NOT NULL DEFAULT 0.0,\"altitude_max\" REAL NOT NULL DEFAULT -99999.0,\"altitude_min\" REAL NOT NULL DEFAULT -99999.0,\"vertical_ascent_steepness_max\" REAL NOT NULL DEFAULT 0.0,\"vertical_descent_steepness_max\" REAL NOT NULL DEFAULT 0.0,\"vertical_ascent_speed_max\" REAL NOT NULL DEFAULT 0.0,\"vertical_descent_speed_max\" REAL NOT NULL DEFAULT 0.0,\"profile_distance\" REAL NOT NULL DEFAULT 0.0,\"duration\" INTEGER NOT NULL DEFAULT 0.0,\"ascents\" INTEGER NOT NULL DEFAULT 0.0,\"descents\" INTEGER NOT NULL DEFAULT 0.0,\"laps\" INTEGER NOT NULL DEFAULT 0.0, FOREIGN KEY (\"track\") REFERENCES \"track\" (\"id\") ON DELETE SET NULL);");
        db.execSQL("DROP TABLE IF EXISTS \"track_photo\"");
        // In a newly created file, photos cascade when their track is deleted. Files upgraded
        // through step 6 carry a nullable track column with ON DELETE SET NULL instead.
        db.execSQL("CREATE TABLE \"track_photo\" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT,\"track\" INTEGER NOT NULL DEFAULT -1,\"timestamp\" REAL NOT NULL DEFAULT -1,\"latitude\" REAL NOT NULL DEFAULT -1,\"longitude\" REAL NOT NULL DEFAULT -1,\"altitude\" REAL NOT NULL DEFAULT -1,\"haccuracy\" REAL NOT NULL DEFAULT -1,\"vaccuracy\" REAL NOT NULL DEFAULT -1,\"image\" TEXT,\"thumbnail\" TEXT, \"created\" REAL, \"modified\" REAL, \"parse_id\" TEXT, FOREIGN KEY (\"track\") REFERENCES \"track\" (\"id\") ON DELETE CASCADE);");
        db.execSQL("DROP TABLE IF EXISTS \"track_segment\"");
        // Segments cascade with their track. Through the location table's own cascade, deleting a
        // track can therefore reach its locations.
        db.execSQL("CREATE TABLE \"track_segment\" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT,\"track\" INTEGER NOT NULL DEFAULT -1 REFERENCES track(id) ON DELETE CASCADE);");
        db.execSQL("DROP TABLE IF EXISTS \"user\"");
        db.execSQL("CREATE TABLE \"user\" (\"id\" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\"name\" TEXT NOT NULL DEFAULT \"User\",\"password\" TEXT NOT NULL,\"passwordhint\" TEXT,\"admin\" INTEGER NOT NULL DEFAULT -1);");
        // The SQL default for section_type is whatever the string form of
        // WinterActivityType.WINTER_UNKNOWN is, concatenated into the statement.
        String sectionCreateStatement = "CREATE TABLE \"track_section\" (\"id\" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\"name\" TEXT NOT NULL DEFAULT \"User\",\"comment\" TEXT,\"start_time\" REAL NOT NULL DEFAULT 0.0,\"finish_time\" REAL NOT NULL DEFAULT 0.0,\"type\" INTEGER NOT NULL DEFAULT 0,\"section_type\" TEXT NOT NULL DEFAULT "
                + WinterActivityType.WINTER_UNKNOWN
                + ",\"segment\" INTEGER NOT NULL DEFAULT 0,\"time\" REAL,\"duration\" REAL,\"speed\" REAL,\"distance\" REAL,\"vertical\" REAL,\"max_speed\" REAL,\"slope\" REAL,\"max_slope\" REAL,\"altitude_min\" REAL,\"altitude_max\" REAL,\"altitude_start\" REAL,\"altitude_finish\" REAL,\"category\" TEXT,\"url\" TEXT,\"uuid\" TEXT);";
        // The statement is built first and then run right after the drop, keeping the
        // drop-then-create order used for every table.
        db.execSQL("DROP TABLE IF EXISTS \"track_section\"");
        db.execSQL(sectionCreateStatement);
        // Turns on foreign key enforcement for this connection, so the REFERENCES clauses above
        // take effect on it.
        db.execSQL("PRAGMA foreign_keys = true;");
    }

    /**
     * Runs every schema step whose target is above oldVersion, in ascending order. For example,
     * oldVersion 9 runs the blocks for versions 10, 11 and 12, while oldVersion 1 runs all eleven
     * blocks.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Timber.i("Database onUpgrade Called With OldVersion:" + oldVersion + " NewVersion:" + newVersion);

        // Version 2 adds the section table with its first six columns. IF NOT EXISTS lets the step
        // pass when the table is already there, and any other error is only logged.
        if ((oldVersion < 2)) {
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS \"track_section\" (\"id\" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                           "\"name\" TEXT NOT NULL DEFAULT \"Name Not Set\"," +
                           "\"start_time\" REAL NOT NULL DEFAULT 0.0," +
                           "\"finish_time\" REAL NOT NULL DEFAULT 0.0," +
                           "\"type\" INTEGER NOT NULL DEFAULT 0," +
                           "\"segment\" INTEGER NOT NULL DEFAULT 0);");
            }
            catch (SQLiteException exception) {
                Timber.e(exception, "Failed upgrading to version 2");
            }
        }

        // add the flags column and repair tracks without a duration
        if ((oldVersion < 3)) {
            // The column add and the duration repair share one transaction. If any statement
            // throws, setTransactionSuccessful is skipped and endTransaction rolls the whole step
            // back, while the exception is only logged.
            db.beginTransaction();
            try {
                db.execSQL("ALTER TABLE \"track\" ADD COLUMN \"flags\" INTEGER NOT NULL DEFAULT 0;");

                CCTrack t;
                // Selects every track whose duration is not positive. The indexes 0, 3, 4 and 5
                // follow the declared column order: id, name, comment, start_date, finish_date,
                // duration.
                Cursor cursor = db.rawQuery("SELECT * FROM \"track\" WHERE \"duration\" <= 0;", null);

                ArrayList<CCTrack> tracks = new ArrayList<>();
                if (cursor.moveToFirst()) {
                    do {
                        t = new CCTrack();
                        t.setId(Integer.parseInt(cursor.getString(0)));
                        t.setStartDate(cursor.getDouble(3));
                        t.setFinishDate(cursor.getDouble(4));
                        t.setDuration(cursor.getDouble(5));
                        tracks.add(t);
                    } while (cursor.moveToNext());
                }
                cursor.close();

                // lastTrack is kept out of both the repair loop below and the flag update that
                // follows it.
                CCTrack lastTrack = null;
                if (tracks.size() > 0) {
                    lastTrack = tracks.get(tracks.size() - 1);
                    // the last track is handled separately from the others
                    tracks.remove(tracks.size() - 1);

                    Cursor subCursor;
                    for (CCTrack track : tracks) {
                        // The nested query finds this track's segment, then the highest location
                        // id in that segment, then that location's timestamp, which becomes the
                        // track's finish time.
                        subCursor = db.rawQuery("SELECT \"timestamp\" FROM \"track_location\" WHERE id = (SELECT MAX (id) FROM \"track_location\" WHERE \"segment\" = (SELECT id FROM \"track_segment\" WHERE \"track\" = " + track.getId() + "));", null);
                        // Stays 0.0 when the track has no locations, because moveToFirst fails or
                        // the selected value is NULL.
                        double lastTimeStamp = 0.0;

                        if (!subCursor.isClosed()) {
                            if (subCursor.moveToFirst() && !subCursor.isNull(0)) {
                                lastTimeStamp = subCursor.getDouble(0);
                            }
                        } else {
                            lastTimeStamp = track.getStartDate();
                        }
                        subCursor.close();
                        
                        // Example: a start of 1000.0 and a last location timestamp of 4600.0 give
                        // finish_date 4600.0 and duration 3600.0.
                        double duration = lastTimeStamp - track.getStartDate();
                        ContentValues values = new ContentValues();
                        values.put("\"finish_date\"", lastTimeStamp);
                        values.put("\"duration\"", duration);

                        db.update("\"track\"",
                                values,
                                "id = ?",
                                new String[]{String.valueOf(track.getId())});
                    }
                }

                ContentValues values = new ContentValues();

                // flags is passed as the text "1". The column's INTEGER affinity stores it as the
                // number 1, which is the value loadTracks matches.
                values.put("\"flags\"", String.valueOf(1));
                // lastTrack is null when no track lacked a duration, and then every track is flagged.
                if (lastTrack != null) {
                    // Every track except lastTrack gets flags 1. lastTrack keeps its default of 0,
                    // so findUnflaggedTrack can return it later.
                    db.update("\"track\"", values, "id != ?", new String[]{String.valueOf(lastTrack.getId())});
                } else {
                    db.update("\"track\"", values, null, null);
                }
                db.setTransactionSuccessful();
            }
            catch (SQLiteException exception) {
                Timber.e(exception, "Failed upgrading to version 3");
            }
            finally {
                db.endTransaction();
            }
        }

        // Existing rows get include_in_season 1 from the column default, so they stay counted
        // unless changed.
        if ((oldVersion < 4) ) {
            db.beginTransaction();
            try {
                db.execSQL("ALTER TABLE \"track\" ADD COLUMN \"include_in_season\" INTEGER NOT NULL DEFAULT 1;");

                db.setTransactionSuccessful();
            }
            catch (SQLiteException exception) {
                Timber.e(exception, "Failed upgrading to version 4");
            }
            finally {
                db.endTransaction();
            }
        }

        if ((oldVersion < 5)) {
            db.beginTransaction();
            try {
                // Both trim columns are added in one transaction, so a failure on the second also
                // rolls back the first.
                db.execSQL("ALTER TABLE \"track\" ADD COLUMN \"trim_start\" REAL NOT NULL DEFAULT 0.0;");
                db.execSQL("ALTER TABLE \"track\" ADD COLUMN \"trim_finish\" REAL NOT NULL DEFAULT 0.0;");

                db.setTransactionSuccessful();
            }
            catch (SQLiteException exception) {
                Timber.e(exception, "Failed upgrading to version 5");
            }
            finally {
                db.endTransaction();
            }
        }

        // rebuild the photo table so that deleting a track sets its photos' track to null
        if (oldVersion < 6) {

            db.execSQL("PRAGMA foreign_keys=off;");

            db.beginTransaction();
            try {
                // Renaming keeps the old rows readable while the new table takes the original
                // name.
                db.execSQL("ALTER TABLE \"track_photo\" RENAME TO 'track_photo-old';");

                // The new track column is nullable with ON DELETE SET NULL, and the table has no
                // created, modified or parse_id columns yet; step 7 adds them.
                db.execSQL("CREATE TABLE \"track_photo\" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "\"track\" INTEGER DEFAULT NULL," +
                        "\"timestamp\" REAL NOT NULL DEFAULT -1," +
                        "\"latitude\" REAL NOT NULL DEFAULT -1," +
                        "\"longitude\" REAL NOT NULL DEFAULT -1," +
                        "\"altitude\" REAL NOT NULL DEFAULT -1," +
                        "\"haccuracy\" REAL NOT NULL DEFAULT -1," +
                        "\"vaccuracy\" REAL NOT NULL DEFAULT -1," +
                        "\"image\" TEXT," +
                        "\"thumbnail\" TEXT," +
                        " FOREIGN KEY (\"track\") REFERENCES \"track\" (\"id\") ON DELETE SET NULL);");

                // SELECT * depends on the old table's column order (id, track, timestamp,
                // latitude, longitude, altitude, haccuracy, vaccuracy, image, thumbnail), which
                // the indexes 0 to 9 below assume.
                Cursor cursor = db.rawQuery("SELECT * FROM 'track_photo-old';", null);

                if (cursor.moveToFirst()) {
                    do {
                        // Each row is copied with its original id, so photo ids, and any
                        // references to them, stay the same across the rebuild.
                        db.execSQL(
                            "INSERT INTO \"track_photo\" ('id', 'track', 'timestamp', 'latitude', 'longitude', 'altitude', 'haccuracy', 'vaccuracy', 'image', 'thumbnail') VALUES (?,?,?,?,?,?,?,?,?,?);",
                            new Object[]{
                                cursor.getInt(0), //id
                                cursor.getInt(1), //track
                                cursor.getDouble(2), //timestamp
                                cursor.getDouble(3), //latitude
                                cursor.getDouble(4), //longitude
                                cursor.getDouble(5), //altitude
                                cursor.getDouble(6), //haccuracy
                                cursor.getDouble(7), //vaccuracy
                                String.valueOf(cursor.getString(8)), //image
                                String.valueOf(cursor.getString(9)) //thumbnail
                            }
                        );
                    } while (cursor.moveToNext());
                }

                cursor.close();

                // The old table is dropped inside the same transaction, so after a rollback both
                // the renamed old table and its rows remain.
                db.execSQL("DROP TABLE 'track_photo-old';");

                db.setTransactionSuccessful();
            }
            catch (SQLiteException exception) {
                Timber.e(exception, "Failed upgrading to version 6");
            }
            finally {
                db.endTransaction();
                // Enforcement is turned back on after endTransaction whether or not the rebuild
                // committed.
                db.execSQL("PRAGMA foreign_keys=on;");
            }

            // visible is added in its own transaction, so it is applied even when the photo
            // rebuild rolled back.
            db.beginTransaction();
            try {
                db.execSQL("ALTER TABLE \"track\" ADD COLUMN \"visible\" INTEGER NOT NULL DEFAULT 1;");

                db.setTransactionSuccessful();
            }
            catch (SQLiteException exception) {
                Timber.e(exception, "Failed upgrading to version 6");
            }
            finally {
                db.endTransaction();
            }
        }

        // All seven sync-related columns of track and track_photo are added together and start as
        // NULL on existing rows.
        if (oldVersion < 7) {
            db.beginTransaction();
            try {
                db.execSQL("ALTER TABLE \"track\" ADD COLUMN \"created\" REAL;");
                db.execSQL("ALTER TABLE \"track\" ADD COLUMN \"modified\" REAL;");
                db.execSQL("ALTER TABLE \"track\" ADD COLUMN \"parse_id\" TEXT;");
                db.execSQL("ALTER TABLE \"track\" ADD COLUMN \"platform\" TEXT;");
                db.execSQL("ALTER TABLE \"track_photo\" ADD COLUMN \"created\" REAL;");
                db.execSQL("ALTER TABLE \"track_photo\" ADD COLUMN \"modified\" REAL;");
                db.execSQL("ALTER TABLE \"track_photo\" ADD COLUMN \"parse_id\" TEXT;");

                db.setTransactionSuccessful();
            }
            catch (SQLiteException exception) {
                Timber.e(exception, "Failed upgrading to version 7");
            }
            finally {
                db.endTransaction();
            }
        }

        if (oldVersion < 8) {
            // Steps 8 to 10 each run a single ALTER with no transaction or catch of their own, so
            // an SQLiteException here propagates out of onUpgrade.
            db.execSQL("ALTER TABLE \"track\" ADD COLUMN \"sensor_data_modified\" REAL;");
        }

        if (oldVersion < 9) {
            db.execSQL("ALTER TABLE \"track\" ADD COLUMN \"barometer\" INTEGER NOT NULL DEFAULT 0");
        }

        if (oldVersion < 10) {
            db.execSQL("ALTER TABLE \"track\" ADD COLUMN \"sync_version\" INTEGER NOT NULL DEFAULT 0");
        }

        //section metrics columns
        if (oldVersion < 11) {
            // Adds seventeen section columns. Existing sections get NULL in all of them, which
            // loadSections reads as WINTER_UNKNOWN with no metrics, because it checks section_type
            // and time for NULL.
            List<String> queries = new ArrayList<>();
            queries.add("ALTER TABLE \"track_section\" ADD COLUMN \"section_type\" TEXT");
            queries.add("ALTER TABLE \"track_section\" ADD COLUMN \"comment\" TEXT");
            queries.add("ALTER TABLE \"track_section\" ADD COLUMN \"time\" REAL");
            queries.add("ALTER TABLE \"track_section\" ADD COLUMN \"duration\" REAL");
            queries.add("ALTER TABLE \"track_section\" ADD COLUMN \"speed\" REAL");
            queries.add("ALTER TABLE \"track_section\" ADD COLUMN \"distance\" REAL");
            queries.add("ALTER TABLE \"track_section\" ADD COLUMN \"vertical\" REAL");
            queries.add("ALTER TABLE \"track_section\" ADD COLUMN \"max_speed\" REAL");
            queries.add("ALTER TABLE \"track_section\" ADD COLUMN \"slope\" REAL");
            queries.add("ALTER TABLE \"track_section\" ADD COLUMN \"max_slope\" REAL");
            queries.add("ALTER TABLE \"track_section\" ADD COLUMN \"altitude_min\" REAL");
            queries.add("ALTER TABLE \"track_section\" ADD COLUMN \"altitude_max\" REAL");
            queries.add("ALTER TABLE \"track_section\" ADD COLUMN \"altitude_start\" REAL");
            queries.add("ALTER TABLE \"track_section\" ADD COLUMN \"altitude_finish\" REAL");
            queries.add("ALTER TABLE \"track_section\" ADD COLUMN \"category\" TEXT");
            queries.add("ALTER TABLE \"track_section\" ADD COLUMN \"url\" TEXT");
            queries.add("ALTER TABLE \"track_section\" ADD COLUMN \"uuid\" TEXT");
            for (String query : queries) {
                db.execSQL(query);
            }
        }

        //added sync id
        if (oldVersion < 12) {
            // Older rows get a NULL sync_identifier, which cursorToTrack leaves unset on the
            // object.
            db.execSQL("ALTER TABLE \"track\" ADD COLUMN \"sync_identifier\" TEXT");
        }
    }

    /**
     * Only the step from version 2 back to 1 is undone, by dropping the section table. Any other
     * downgrade just logs and leaves the schema as it is.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Timber.i("Database onDowngrade Called With OldVersion:" + oldVersion + " NewVersion:" + newVersion);

        if ((oldVersion == 2) && (newVersion == 1)) {
            db.execSQL("DROP TABLE IF EXISTS \"track_section\"");
        }
    }

    /**
     * Stores the writable handle in the database field. On failure the error is logged and the
     * field keeps its previous value.
     */
    public void open() {
        try {
            database = getWritableDatabase();
        }
        catch (SQLiteException e) {
            Timber.e(e, "Opening database");
        }
    }

    public CCTrack findOtherTrack(CCTrack track) {  //returns a track from the database that that isn't the one passed in
        // Besides the id, this also requires flags 0. The id is concatenated into the SQL, and
        // findFirstTrack appends LIMIT 1, so at most one track with metrics and segment comes
        // back.
        return findFirstTrack("id != " + track.getId() + " AND \"flags\" = 0");
    }

    /**
     * Returns the first row with flags 0, or null if there is none. No ORDER BY is added, unlike
     * loadTracks.
     */
    public CCTrack findUnflaggedTrack() throws SQLiteException {
        return findFirstTrack("\"flags\" = 0");
    }

    public CCTrack findTrackById(int id) {  //returns a track from the database that that matches the id passed in
        return findFirstTrack("\"id\" = " + id);
    }

    /**
     * Inserts the track row, then one metrics row and one segment row keyed to the new id, and
     * attaches both to the track. Only the track insert throws. A metrics failure yields -1 from
     * insert, and a segment failure is logged and yields 0. The new row gets flags 0 because
     * trackToValues does not write flags.
     */
    public CCTrack insertTrack(CCTrack track) throws SQLiteException {
        // insertOrThrow returns the new row id, narrowed to int, which then keys the child rows
        // below.
        track.setId((int) database.insertOrThrow("\"track\"", null, trackToValues(track)));     // this will return the id
        //now insert the metrics
        CCTrackMetrics trackMetrics = new CCTrackMetrics();
        trackMetrics.setId(insertMetrics(track));
        trackMetrics.setTrackId(track.getId());
        track.setTrackMetrics(trackMetrics);

        //go ahead and insert a segment
        CCTrackSegment trackSegment = new CCTrackSegment();
        trackSegment.setId(insertSegment(track));
        track.setTrackSegment(trackSegment);

        return track;
    }

    /**
     * Inserts the track with flags set to a Boolean true, which the platform binds as 1. Returns
     * the new row id, -1 if insert reports failure, or 0 after a caught exception. No metrics or
     * segment rows are created here.
     */
    public int insertHiddenTrack(CCTrack track) {
        ContentValues values = trackToValues(track);
        values.put("\"flags\"", true);
        int return_value = 0;
        try {
            return_value = (int) database.insert("\"track\"", null, values);
        }
        catch (SQLiteException exception) {
            Timber.e(exception, null);
        }
        return return_value;
    }

    /**
     * Deletes every section stored under the track's segment and inserts the segment's current
     * sections, all in one transaction. If any statement throws, the old sections stay in place
     * and the exception is only logged. Each inserted section gets its new row id written back.
     */
    public CCTrack replaceSections(CCTrack track) {
        try {
            database.beginTransaction();

            //delete all sections on this segment
            database.delete("\"track_section\"", "\"segment\" = ?",
                    new String[]{String.valueOf(track.getTrackSegment().getIndex())});

            //insert all new sections in this segment
            for (CCTrackSection trackSection : track.getTrackSegment().getSections()) {
                // Each section is restamped with this segment's key before mapping, so sections
                // built elsewhere are stored under this segment.
                trackSection.setSegmentId(track.getTrackSegment().getIndex());
                final ContentValues values = sectionToValues(trackSection);
                final String tableName = "\"track_section\"";
                final String nullColumnHack = null;
                trackSection.setId((int) database.insert(tableName, nullColumnHack, values));
            }
            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            Timber.e(e, "Failed to replace sections on track: " + track.getId());
        } finally {
            database.endTransaction();
        }

        return track;
    }

    /**
     * Overwrites every column that trackToValues writes for the row with this id. flags, user and
     * route are not among them and keep their stored values. An id that matches no row changes
     * nothing.
     */
    public void updateTrack(CCTrack track) {
        try {
            database.update("\"track\"",
                    trackToValues(track),
                    "id = ?",
                    new String[]{String.valueOf(track.getId())});
        } catch (SQLiteException e) {
            Timber.e(e, null);
        }
    }

    /**
     * Inserts a segment row holding only the track id and returns its row id, or 0 after a logged
     * failure.
     */
    public int insertSegment(CCTrack track) {
        int segment_id = 0;
        ContentValues values = new ContentValues();
        values.put("\"track\"", track.getId());
        try {
            segment_id = (int) database.insertOrThrow("\"track_segment\"", null, values);     // this will return the track_segment.id
        } catch (SQLiteException e) {
            Timber.e(e, null);
        }
        return segment_id;
    }

    /**
     * Steps through every segment row of the track and returns the last one, with its sections
     * loaded. Returns null when the track has no segment or the query fails. Only the id column is
     * copied onto the object.
     */
    private CCTrackSegment loadSegment(CCTrack track) {
        CCTrackSegment trackSegment = null;

        String selectQuery = "SELECT id,\"track\" FROM \"track_segment\" WHERE \"track\" = " + track.getId();
        try (Cursor cursor = database.rawQuery(selectQuery, null)) {

            if (cursor.moveToFirst()) {
                do {
                    trackSegment = new CCTrackSegment();
                    // The segment row id is the key its sections and locations are stored under.
                    trackSegment.setId(cursor.getInt(0));
                    trackSegment.setSections(loadSections(trackSegment));

                } while (cursor.moveToNext());
            }
        } catch (SQLiteException exception) {
            Timber.e(exception, null);
        }

        return trackSegment;
    }

    /**
     * args goes after WHERE as raw SQL, so callers pass the condition plus any ORDER BY or LIMIT.
     * The 25 selected columns fix the indexes that cursorToTrack reads, so a column added here
     * must also be read there at the same position.
     */
    private List<CCTrack> queryTracks(String args) {
        String selectQuery = "SELECT id,\"name\",\"comment\",\"start_date\",\"finish_date\",\"duration\",\"user\",\"route\",\"tz\",\"rating\",\"activity\",\"weather_conditions\",\"snow_conditions\",\"include_in_season\",\"trim_start\",\"trim_finish\",\"created\",\"modified\",\"parse_id\",\"platform\",\"sensor_data_modified\",\"visible\",\"barometer\",\"sync_version\",\"sync_identifier\""
                + " FROM \"track\" WHERE " + args;

        List<CCTrack> tracks = new ArrayList<>();

        try (Cursor cursor = database.rawQuery(selectQuery, null))
        {
            if (cursor.moveToFirst()) {
                do {
                    // create new track objects of each
                    CCTrack track = cursorToTrack(cursor);
                    // Metrics and segment each take a separate query per track while the outer
                    // cursor stays open. A null result leaves whatever the new CCTrack holds by
                    // default.
                    CCTrackMetrics trackMetrics = loadMetrics(track);
                    if (trackMetrics != null) {
                        track.setTrackMetrics(trackMetrics);
                    }

                    CCTrackSegment trackSegment = loadSegment(track);
                    if (trackSegment != null) {
                        track.setTrackSegment(trackSegment);
                    }

                    tracks.add(track);
                } while (cursor.moveToNext());
            }
        }
        catch (SQLiteException exception) {
            // On an error partway through, the tracks already built are still returned.
            Timber.e(exception, "Failed to get tracks for query: " + args);
        }

        return tracks;
    }

    /**
     * Example: false yields WHERE flags = 1 AND visible = 1 ORDER BY start_date DESC, and true
     * drops the visible test. The newest start comes first either way.
     */
    public ArrayList<CCTrack> loadTracks(boolean includesHiddenTracks) {
        String sort = "\"start_date\"";
        String args = "\"flags\" = 1 " +
                (includesHiddenTracks ? "" : "AND \"visible\" = 1") +
                " ORDER BY " + sort + " DESC";

        return new ArrayList<>(queryTracks(args));
    }

    public int insertMetrics(CCTrack track) {       //inserts a new row in the track metrics table. The other columns keep their default values.
        int metrics_id = 0;
        ContentValues values = new ContentValues();
        values.put("\"track\"", track.getId());
        try {
            // insert reports failure by returning -1 instead of throwing, so callers such as
            // insertTrack receive -1 as the metrics id in that case.
            metrics_id = (int) database.insert("\"track_metrics\"", null, values);
        } catch (SQLiteException e) {
            Timber.e(e, null);
        }
        return metrics_id;
    }

    /**
     * Builds one photo for each row whose track column equals id, passing image and thumbnail to
     * the constructor. Only the created and modified columns are null-checked. The others are
     * copied as read.
     */
    public ArrayList<CCTrackPhoto> loadPhotos(int id) {
        ArrayList<CCTrackPhoto> trackPhotos = new ArrayList<>();
        CCTrackPhoto trackPhoto;

        String selectQuery = "SELECT id,\"track\",\"timestamp\",\"latitude\",\"longitude\",\"altitude\",\"haccuracy\",\"vaccuracy\",\"image\",\"thumbnail\",\"created\",\"modified\",\"parse_id\""
            + " FROM \"track_photo\" WHERE \"track\" = " + String.valueOf(id);

        try (Cursor cursor = database.rawQuery(selectQuery, null))
        {
            if (cursor.moveToFirst()) {
                do {
                    // create new track photo objects of each
                    trackPhoto = new CCTrackPhoto(cursor.getString(8), cursor.getString(9));
                    trackPhoto.setId(cursor.getInt(0));
                    trackPhoto.setTrackID(cursor.getInt(1));
                    trackPhoto.setTimestamp(cursor.getDouble(2));
                    trackPhoto.setLatitude(cursor.getDouble(3));
                    trackPhoto.setLongitude(cursor.getDouble(4));
                    trackPhoto.setAltitude(cursor.getDouble(5));
                    trackPhoto.setHAccuracy(cursor.getDouble(6));
                    trackPhoto.setVAccuracy(cursor.getDouble(7));

                    if (!cursor.isNull(10)) {
                        // Stored seconds become UTC milliseconds. For example, 1.5 becomes 1500,
                        // and the longValue conversion drops fractions of a millisecond.
                        trackPhoto.setCreatedAt(new DateTime(Double.valueOf(cursor.getDouble(10) * 1000).longValue(), DateTimeZone.UTC));
                    }
                    if (!cursor.isNull(11)) {
                        trackPhoto.setModifiedAt(new DateTime(Double.valueOf(cursor.getDouble(11) * 1000).longValue(), DateTimeZone.UTC));
                    }

                    trackPhoto.setParseID(cursor.getString(12));

                    // add the object to the list
                    trackPhotos.add(trackPhoto);
                } while (cursor.moveToNext());
            }
        }
        catch (SQLiteException exception) {
            Timber.e(exception);
        }

        return trackPhotos;
    }

    /**
     * Reads only thumbnail and id for every photo in the table. The thumbnail path is passed as
     * both constructor arguments, and the other fields keep the object's defaults until
     * loadPhotoDetails fills them in.
     */
    public ArrayList<CCTrackPhoto> loadThumbnailPhotos() {
        ArrayList<CCTrackPhoto> trackPhotos = new ArrayList<>();
        CCTrackPhoto trackPhoto;

        String selectQuery = "SELECT \"thumbnail\",id FROM \"track_photo\"";

        try (Cursor cursor = database.rawQuery(selectQuery, null))
        {
            if (cursor.moveToFirst()) {
                do {
                    // create new track photo objects of each
                    trackPhoto = new CCTrackPhoto(cursor.getString(0), cursor.getString(0));
                    trackPhoto.setId(cursor.getInt(1));
                    // add the object to the list
                    trackPhotos.add(trackPhoto);
                } while (cursor.moveToNext());
            }
        }
        catch (SQLiteException exception) {
            Timber.e(exception, null);
        }

        return trackPhotos;
    }

    /**
     * Reads the photo's track, time and place by its id, for a photo from loadThumbnailPhotos.
     */
    public void loadPhotoDetails(CCTrackPhoto trackPhoto) {
        String selectQuery = "SELECT \"track\",\"timestamp\",\"latitude\",\"longitude\",\"altitude\" FROM \"track_photo\" WHERE id = ?";

        // The id is bound as a parameter. When no row matches, or the query fails, the photo is
        // left unchanged.
        try (Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(trackPhoto.getId())}))
        {
            if (cursor.moveToFirst()) {
                trackPhoto.setTrackID(cursor.getInt(0));
                trackPhoto.setTimestamp(cursor.getDouble(1));
                trackPhoto.setLatitude(cursor.getDouble(2));
                trackPhoto.setLongitude(cursor.getDouble(3));
                trackPhoto.setAltitude(cursor.getDouble(4));
            }
        }
        catch (SQLiteException exception) {
            Timber.e(exception);
        }
    }

    /**
     * Adds the track column, which photoToValues leaves out. Returns the new id, -1 from a failed
     * insert, or 0 after a caught exception.
     */
    int insertPhoto(CCTrackPhoto trackPhoto) {
        int return_id = 0;

        try {
            ContentValues values = photoToValues(trackPhoto);
            values.put("\"track\"", trackPhoto.getTrackID());
            return_id = (int) database.insert("\"track_photo\"", null, values);
        } catch (SQLiteException e) {
            Timber.e(e, null);
        }

        return return_id;
    }

    /**
     * Removes only the photo row with this id. The object itself is not changed, so it keeps its
     * old id.
     */
    void deletePhoto(CCTrackPhoto trackPhoto) {
        try {
            database.delete("\"track_photo\"", "id = ?", new String[]{String.valueOf(trackPhoto.getId())});
        } catch (SQLiteException e) {
            Timber.e(e, null);
        }
    }

    /**
     * Removes the track and the rows that belong to it, in one transaction.
     */
    public void deleteTrack(CCTrack track) {
        // One single-element argument array works for every statement because each has exactly one
        // placeholder, either inside the segment subquery or in the direct track condition.
        String[] id = new String[]{String.valueOf(track.getId())};
        String segments = "SELECT id FROM \"track_segment\" WHERE \"track\" = ?";
        database.beginTransaction();
        try {
            // Sections and locations are deleted first, through the segment subquery, while the
            // segment rows still exist for it to find. The result does not depend on foreign key
            // cascades being on.
            database.delete("\"track_section\"", "\"segment\" IN (" + segments + ")", id);
            database.delete("\"track_location\"", "\"segment\" IN (" + segments + ")", id);
            database.delete("\"track_segment\"", "\"track\" = ?", id);
            database.delete("\"track_metrics\"", "\"track\" = ?", id);
            database.delete("\"track_photo\"", "\"track\" = ?", id);
            // The track row is removed last. A failure at any earlier step rolls back the whole
            // deletion and leaves the track intact.
            database.delete("\"track\"", "id = ?", id);
            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            Timber.e(e, "Deleting track");
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Clears visible and writes the track's sync_version and, when set, its modified time in
     * seconds. The other columns keep their stored values, and loadTracks(false) no longer returns
     * the row.
     */
    public void hideTrack(CCTrack track) {
        ContentValues values = new ContentValues();
        values.put("\"visible\"", 0);
        values.put("\"sync_version\"", track.getSyncVersion());
        if (track.getModifiedAt() != null) {
            values.put("\"modified\"", Double.valueOf(track.getModifiedAt().getMillis()) / 1000);
        }

        try {
            database.update("\"track\"", values, "id=?", new String[]{String.valueOf(track.getId())});
        } catch (SQLiteException e) {
            Timber.e(e, "Hiding track");
        }
    }

    /**
     * Returns the last metrics row linked to the track, or null when there is none. The indexes
     * follow the SELECT list. Setter names differ from column names; for example, altitude_ascent
     * feeds setVerticalGain and velocity_ascent_moving_avg feeds setAverageAscentSpeed.
     */
    public CCTrackMetrics loadMetrics(CCTrack track) {
        CCTrackMetrics trackMetrics = null;

        String selectQuery = "SELECT id,\"track\",\"velocity_max\",\"velocity_ascent_max\",\"velocity_descent_max\",\"velocity_moving_avg\",\"velocity_avg\",\"velocity_ascent_moving_avg\",\"velocity_descent_moving_avg\",\"distance\",\"distance_ascent\",\"distance_descent\",\"altitude_total\",\"altitude_ascent\",\"altitude_descent\",\"altitude_start\",\"altitude_finish\",\"altitude_max\",\"altitude_min\",\"vertical_ascent_steepness_max\",\"vertical_descent_steepness_max\",\"vertical_ascent_speed_max\",\"vertical_descent_speed_max\",\"profile_distance\",\"duration\",\"ascents\",\"descents\",\"laps\" FROM \"track_metrics\" " + "WHERE \"track\" = " + String.valueOf(track.getId());
        try (Cursor cursor = database.rawQuery(selectQuery, null)) {
            if (cursor.moveToFirst()) {
                do {
                    trackMetrics = new CCTrackMetrics();
                    trackMetrics.setId(cursor.getInt(0));
                    trackMetrics.setTrackId(cursor.getInt(1));
                    trackMetrics.setMaxSpeed(cursor.getDouble(2));
                    trackMetrics.setMaxAscentSpeed(cursor.getDouble(3));
                    trackMetrics.setMaxDescentSpeed(cursor.getDouble(4));
                    trackMetrics.setMovingAverageSpeed(cursor.getDouble(5));
                    trackMetrics.setAverageSpeed(cursor.getDouble(6));
                    trackMetrics.setAverageAscentSpeed(cursor.getDouble(7));
                    trackMetrics.setAverageDescentSpeed(cursor.getDouble(8));
                    trackMetrics.setDistance(cursor.getDouble(9));
                    trackMetrics.setDistanceAscended(cursor.getDouble(10));
                    trackMetrics.setDistanceDescended(cursor.getDouble(11));
                    trackMetrics.setTotalAltitude(cursor.getDouble(12));
                    trackMetrics.setVerticalGain(cursor.getDouble(13));
                    trackMetrics.setVerticalLoss(cursor.getDouble(14));
                    trackMetrics.setStartAltitude(cursor.getDouble(15));
                    trackMetrics.setFinishAltitude(cursor.getDouble(16));
                    trackMetrics.setMaxAltitude(cursor.getDouble(17));
                    trackMetrics.setMinAltitude(cursor.getDouble(18));
                    trackMetrics.setMaxAscentSteepness(cursor.getDouble(19));
                    trackMetrics.setMaxDescentSteepness(cursor.getDouble(20));
                    trackMetrics.setMaxVerticalAscentSpeed(cursor.getDouble(21));
                    trackMetrics.setMaxVerticalDescentSpeed(cursor.getDouble(22));
                    trackMetrics.setProfileDistance(cursor.getDouble(23));
                    trackMetrics.setDuration(cursor.getDouble(24));
                    trackMetrics.setAscents(cursor.getInt(25));
                    trackMetrics.setDescents(cursor.getInt(26));
                    trackMetrics.setLaps(cursor.getInt(27));
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException exception) {
            Timber.e(exception, null);
        }

        return trackMetrics;
    }

    /**
     * Counts matching rows by stepping through the cursor. Returns 0 when there are none or when
     * the query fails and is logged.
     */
    public int countPhotos(CCTrack track) {
        int count = 0;
        String selectQuery = "SELECT id FROM \"track_photo\" WHERE \"track\" = " + String.valueOf(track.getId());

        try (Cursor cursor = database.rawQuery(selectQuery, null))
        {
            if (cursor.moveToFirst()) {
                do {
                    count++;
                } while (cursor.moveToNext());
            }
        }
        catch (SQLiteException exception) {
            Timber.e(exception, null);
        }

        return count;
    }

    /**
     * Stores the location under whatever segment id it already carries. Returns its row id, or 0
     * after a logged failure.
     */
    public int insertLocation(CCTrackLocation position) {
        int return_id = 0;

        try {
            return_id = (int) database.insertOrThrow("\"track_location\"", null, locationToValues(position));
        }
        catch (SQLiteException e) {
            Timber.e(e, null);
        }

        return return_id;
    }

    /**
     * Assigns every location to the segment's key, inserts them all in one transaction and writes
     * each new row id back. If an exception rolls the batch back, ids already set on earlier
     * objects stay set. The column mapping matches locationToValues.
     */
    public void saveLocations(List<CCTrackLocation> locations, CCTrackSegment trackSegment) {
        database.beginTransaction();

        int segmentId = trackSegment.getIndex();

        try {
            for (CCTrackLocation position : locations) {
                position.setSegmentId(segmentId);
                ContentValues values = new ContentValues();

                values.put("\"segment\"", position.getSegmentId());
                values.put("\"timestamp\"", position.getTimestamp());
                values.put("\"latitude\"", position.getLatitude());
                values.put("\"longitude\"", position.getLongitude());
                values.put("\"altitude\"", position.getAltitude());
                values.put("\"velocity\"", position.getVelocity());
                values.put("\"heading\"", position.getHeading());
                values.put("\"haccuracy\"", position.getHorizontalAccuracy());
                values.put("\"vaccuracy\"", position.getVerticalAccuracy());

                // insert returns -1 for a row it could not store without throwing, so that one
                // location gets id -1 while the rest still commit.
                position.setId((int) database.insert("\"track_location\"", null, values));
            }

            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            Timber.e(e, null);
        } finally {
            database.endTransaction();
        }
    }

    public ArrayList<CCTrackLocation> loadSegmentLocations(CCTrackSegment trackSegment) {
        return loadLocations(trackSegment.getIndex());
    }

    public ArrayList<CCTrackLocation> loadLocations(int segmentIndex) {

        CCTrackLocation position;
        ArrayList<CCTrackLocation> cc_positions = new ArrayList<>();
        // segmentIndex is concatenated into the SQL as a number, and the indexes 0 to 9 below
        // follow this SELECT list.
        String selectQuery = "SELECT id,\"segment\",\"timestamp\",\"latitude\",\"longitude\",\"altitude\",\"velocity\",\"heading\",\"haccuracy\",\"vaccuracy\" FROM \"track_location\" WHERE segment = " + segmentIndex;

        try (Cursor cursor = database.rawQuery(selectQuery, null))
        {
            if (cursor.moveToFirst()) {
                do {
                    position = new CCTrackLocation();
                    position.setId(cursor.getInt(0));
                    position.setSegmentId(cursor.getInt(1));
                    position.setTimestamp(cursor.getDouble(2));
                    position.setLatitude(cursor.getDouble(3));
                    position.setLongitude(cursor.getDouble(4));
                    position.setAltitude(cursor.getDouble(5));
                    position.setVelocity(cursor.getDouble(6));
                    position.setHeading(cursor.getDouble(7));
                    position.setHorizontalAccuracy(cursor.getDouble(8));
                    position.setVerticalAccuracy(cursor.getDouble(9));
                    cc_positions.add(position);

                } while (cursor.moveToNext());
            }
        }
        catch (SQLiteException exception) {
            Timber.e(exception, "Failed to retrieve all locations from database");
        }

        return cc_positions;
    }

    /**
     * Writes every metrics column, including the track link, to the row whose id the object
     * carries. An id that matches no row changes nothing.
     */
    public void updateMetrics(CCTrackMetrics trackMetrics) {
        try {
            database.update("\"track_metrics\"", metricsToValues(trackMetrics), "id = ?", new String[]{String.valueOf(trackMetrics.getId())});
        }
        catch (SQLiteException e) {
            Timber.e(e, null);
        }
    }

    /**
     * Unlike insertMetrics, this writes every metric from the object instead of relying on column
     * defaults. It returns the new id, or -1 when insert fails.
     */
    public int insertMetricsRow(CCTrackMetrics trackMetrics) {
        int return_value = 0;
        try {
            return_value = (int) database.insert("\"track_metrics\"", null, metricsToValues(trackMetrics));
        }
        catch (SQLiteException e) {
            Timber.e(e, null);
        }
        return return_value;
    }

    /**
     * Rewrites the full track values and sets flags from the boolean, stored as 1 or 0. True makes
     * the track eligible for loadTracks, and false makes it eligible for findUnflaggedTrack and
     * findOtherTrack.
     */
    public void setTrackFlag(CCTrack track, boolean visible) {

        ContentValues values = trackToValues(track);
        values.put("\"flags\"", visible);

        try {
            database.update("\"track\"", values, "id = ?", new String[]{String.valueOf(track.getId())});
        } catch (SQLiteException e) {
            Timber.e(e, null);
        }
    }

    /**
     * Returns a new CCTrack with only id, name, comment and the two dates filled in. When no row
     * matches, that object is returned with its defaults instead of null.
     */
    public CCTrack findTrackForPhoto(CCTrackPhoto trackPhoto) {
        CCTrack track = new CCTrack();
        String selectQuery = "SELECT id,\"name\",\"comment\",\"start_date\",\"finish_date\""
                + " FROM \"track\" WHERE "
                + "\"id\" = " + String.valueOf(trackPhoto.getTrackID());
        Cursor cursor = null;

        try {
            cursor = database.rawQuery(selectQuery, null);
            if (cursor != null && cursor.moveToFirst()) {
                // store some of the values
                track.setId(cursor.getInt(0));
                track.setName(cursor.getString(1));
                track.setComment(cursor.getString(2));
                track.setStartDate(cursor.getDouble(3));
                track.setFinishDate(cursor.getDouble(4));
            }
        } catch (SQLiteException exception) {
            Timber.e(exception, null);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return track;
    }

    /**
     * Indexes 0 to 21 follow the SELECT list, with comment placed last at 21. Metrics are built
     * only when time is not NULL, so sections saved before the step 11 columns load without
     * metrics.
     */
    public ArrayList<CCTrackSection> loadSections(CCTrackSegment segment) {
        ArrayList<CCTrackSection> sections = new ArrayList<>();
        int segmentIndex = segment.getIndex();
        String selectQuery = "SELECT id,\"name\",\"start_time\",\"finish_time\",\"type\",\"section_type\",\"segment\",\"time\",\"duration\",\"speed\",\"distance\",\"vertical\",\"max_speed\",\"max_slope\",\"altitude_min\",\"altitude_max\",\"altitude_start\",\"altitude_finish\",\"category\",\"url\",\"uuid\",\"comment\" FROM \"track_section\" WHERE \"segment\" = " + segmentIndex;

        try (Cursor cursor = database.rawQuery(selectQuery, null))
        {
            if (cursor.moveToFirst()) {
                do {
                    CCTrackSection section = new CCTrackSection();
                    section.setId(cursor.getInt(0));
                    section.setName(cursor.getString(1));
                    section.setComment(cursor.isNull(21) ? null : cursor.getString(21));
                    section.setStartTime(cursor.getDouble(2));
                    section.setFinishTime(cursor.getDouble(3));
                    // type holds the older numeric kind and section_type the text key. A NULL key
                    // maps to WINTER_UNKNOWN.
                    section.setLegacyType(SegmentKind.fromId(cursor.getInt(4)));
                    section.setType(cursor.isNull(5) ? WinterActivityType.WINTER_UNKNOWN : WinterActivityType.fromKey(cursor.getString(5)));
                    section.setSegmentId(cursor.getInt(6));

                    if (!cursor.isNull(7)) {
                        // The constructor order differs from the column order: duration, at index
                        // 8, is passed eleventh, and the last two arguments are fixed at 0.0.
                        CCTrackSection.Metrics metrics = new CCTrackSection.Metrics(
                                cursor.getDouble(7), //time
                                cursor.getDouble(9), //speed
                                cursor.getDouble(10), //distance
                                cursor.getDouble(11), //vertical
                                cursor.getDouble(12), //max_speed
                                cursor.getDouble(13), //max_slope
                                cursor.isNull(14) ? null : cursor.getDouble(14), //min_altitude
                                cursor.isNull(15) ? null : cursor.getDouble(15), //max_altitude
                                cursor.isNull(16) ? null : cursor.getDouble(16), //start_altitude
                                cursor.isNull(17) ? null : cursor.getDouble(17), //finish_altitude
                                cursor.getDouble(8), //duration
                                0.0d,
                                0.0d
                        );

                        section.setMetrics(metrics);
                    }

                    section.setCategory(cursor.isNull(18) ? null : cursor.getString(18));
                    section.setUrl(cursor.isNull(19) ? null : cursor.getString(19));
                    section.setUuid(cursor.isNull(20) ? null : cursor.getString(20));

                    sections.add(section);
                }
                while (cursor.moveToNext());
            }
        }
        catch (SQLiteException exception) {
            Timber.e(exception, null);
        }

        return sections;
    }

    /**
     * Inserts every section exactly as given, without deleting existing rows or restamping the
     * segment, unlike replaceSections. All inserts share one transaction, and each new id is
     * written back.
     */
    public void saveSections(List<CCTrackSection> trackSections) {
        database.beginTransaction();

        try {
            for (CCTrackSection trackSection : trackSections) {
                final ContentValues values = sectionToValues(trackSection);
                final String tableName = "\"track_section\"";
                final String nullColumnHack = null;
                trackSection.setId((int) database.insert(tableName, nullColumnHack, values));
            }

            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            Timber.e(e, null);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Updates each photo's mapped columns by id in one transaction. The track column is not in
     * photoToValues, so a photo's track link is never changed here.
     */
    public void updatePhotos(List<CCTrackPhoto> photos) {
        database.beginTransaction();

        try {
            for (CCTrackPhoto photo : photos) {
                database.update("\"track_photo\"", photoToValues(photo), "id = ?", new String[]{String.valueOf(photo.getId())});
            }
            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            Timber.e(e, null);
        } finally {
            database.endTransaction();
        }
    }

    public ArrayList<CCTrackPhoto> loadPhotosForTrack(CCTrack track) {
        return loadPhotos(track.getId());
    }

    /**
     * The photo's track id is set before the insert, so the object carries it even when the insert
     * fails. insertOrThrow sends a failure to the catch, where it is logged and the photo keeps
     * its previous id.
     */
    public CCTrackPhoto addPhotoToTrack(CCTrack track, CCTrackPhoto trackPhoto) {
        trackPhoto.setTrackID(track.getId());
        try {
            ContentValues values = photoToValues(trackPhoto);
            values.put("\"track\"", track.getId());
            trackPhoto.setId((int) database.insertOrThrow("\"track_photo\"", null, values));     // this will return the id
        } catch (SQLiteException e) {
            Timber.e(e, null);
        }

        return trackPhoto;
    }


    /**
     * Nullable text and altitude fields are written as explicit NULLs, so storing a section clears
     * any old value. getMetrics() must return an object, because its fields are read without a
     * null check.
     */
    private ContentValues sectionToValues(CCTrackSection section) {
        final ContentValues values = new ContentValues();
        values.put("\"start_time\"", section.getStartTime());
        values.put("\"finish_time\"", section.getFinishTime());
        values.put("\"type\"", SegmentKind.idOf(section.getLegacyType()));
        values.put("\"section_type\"", section.getType().getKey());
        values.put("\"segment\"", section.getSegmentId());
        values.put("\"name\"", section.getName());
        if (section.getComment() == null) {
            values.putNull("\"comment\"");
        }
        else {
            values.put("\"comment\"", section.getComment());
        }
        if (section.getUrl() == null) {
            values.putNull("\"url\"");
        }
        else {
            values.put("\"url\"", section.getUrl());
        }
        if (section.getUuid() == null) {
            values.putNull("\"uuid\"");
        }
        else {
            values.put("\"uuid\"", section.getUuid());
        }
        if (section.getCategory() == null) {
            values.putNull("\"category\"");
        }
        else {
            values.put("\"category\"", section.getCategory());
        }

        // The metric values go into the time, duration, speed, distance, vertical, max_speed and
        // max_slope columns that loadSections reads back.
        values.put("\"time\"", section.getMetrics().getTime());
        values.put("\"duration\"", section.getMetrics().getDuration());
        values.put("\"speed\"", section.getMetrics().getSpeed());
        values.put("\"distance\"", section.getMetrics().getDistance());
        values.put("\"vertical\"", section.getMetrics().getVertical());
        values.put("\"max_speed\"", section.getMetrics().getMaxSpeed());
        values.put("\"max_slope\"", section.getMetrics().getMaxSlopeAngle());
        if (section.getMetrics().getMinAltitude() == null) {
            values.putNull("\"altitude_min\"");
        }
        else {
            values.put("\"altitude_min\"", section.getMetrics().getMinAltitude());
        }
        if (section.getMetrics().getMaxAltitude() == null) {
            values.putNull("\"altitude_max\"");
        }
        else {
            values.put("\"altitude_max\"", section.getMetrics().getMaxAltitude());
        }
        if (section.getMetrics().getStartAltitude() == null) {
            values.putNull("\"altitude_start\"");
        }
        else {
            values.put("\"altitude_start\"", section.getMetrics().getStartAltitude());
        }
        if (section.getMetrics().getFinishAltitude() == null) {
            values.putNull("\"altitude_finish\"");
        }
        else {
            values.put("\"altitude_finish\"", section.getMetrics().getFinishAltitude());
        }

        return values;
    }

    /**
     * Maps every metrics column, including the track link, for both insertMetricsRow and
     * updateMetrics. The row id is never written.
     */
    private ContentValues metricsToValues(CCTrackMetrics metrics) {
        ContentValues values = new ContentValues();
        values.put("\"track\"", metrics.getTrackId());
        values.put("\"velocity_max\"", metrics.getMaxSpeed());
        values.put("\"velocity_ascent_max\"", metrics.getMaxAscentSpeed());
        values.put("\"velocity_descent_max\"", metrics.getMaxDescentSpeed());
        values.put("\"velocity_moving_avg\"", metrics.getMovingAverageSpeed());
        values.put("\"velocity_avg\"", metrics.getAverageSpeed());
        values.put("\"velocity_ascent_moving_avg\"", metrics.getAverageAscentSpeed());
        values.put("\"velocity_descent_moving_avg\"", metrics.getAverageDescentSpeed());
        values.put("\"distance\"", metrics.getDistance());
        values.put("\"distance_ascent\"", metrics.getDistanceAscended());
        values.put("\"distance_descent\"", metrics.getDistanceDescended());
        values.put("\"altitude_total\"", metrics.getTotalAltitude());
        values.put("\"altitude_ascent\"", metrics.getVerticalGain());
        values.put("\"altitude_descent\"", metrics.getVerticalLoss());
        values.put("\"altitude_start\"", metrics.getStartAltitude());
        values.put("\"altitude_finish\"", metrics.getFinishAltitude());
        values.put("\"altitude_max\"", metrics.getMaxAltitude());
        values.put("\"altitude_min\"", metrics.getMinAltitude());
        values.put("\"vertical_ascent_steepness_max\"", metrics.getMaxAscentSteepness());
        values.put("\"vertical_descent_steepness_max\"", metrics.getMaxDescentSteepness());
        values.put("\"vertical_ascent_speed_max\"", metrics.getMaxVerticalAscentSpeed());
        values.put("\"vertical_descent_speed_max\"", metrics.getMaxVerticalDescentSpeed());
        values.put("\"profile_distance\"", metrics.getProfileDistance());
        values.put("\"duration\"", metrics.getDuration());
        values.put("\"ascents\"", metrics.getAscents());
        values.put("\"descents\"", metrics.getDescents());
        values.put("\"laps\"", metrics.getLaps());
        return values;
    }

    /**
     * Uses the same column mapping as the inline one in saveLocations, but keeps whatever segment
     * id the location already has.
     */
    private ContentValues locationToValues(CCTrackLocation position) {
        ContentValues values = new ContentValues();
        values.put("\"segment\"", position.getSegmentId());
        values.put("\"timestamp\"", position.getTimestamp());
        values.put("\"latitude\"", position.getLatitude());
        values.put("\"longitude\"", position.getLongitude());
        values.put("\"altitude\"", position.getAltitude());
        values.put("\"velocity\"", position.getVelocity());
        values.put("\"heading\"", position.getHeading());
        values.put("\"haccuracy\"", position.getHorizontalAccuracy());
        values.put("\"vaccuracy\"", position.getVerticalAccuracy());

        return values;
    }

    /**
     * Times are written as seconds, so a modified time of 1500 ms is stored as 1.5, the inverse of
     * how loadPhotos reads it. The track column is left to callers.
     */
    private ContentValues photoToValues(CCTrackPhoto photo) {
        ContentValues values = new ContentValues();
        values.put("\"timestamp\"", photo.getTimestamp());
        values.put("\"latitude\"", photo.getLatitude());
        values.put("\"longitude\"", photo.getLongitude());
        values.put("\"altitude\"", photo.getAltitude());
        values.put("\"haccuracy\"", photo.getHAccuracy());
        values.put("\"vaccuracy\"", photo.getVAccuracy());
        values.put("\"image\"", photo.getImage());
        values.put("\"thumbnail\"", photo.getThumbnail());

        if (photo.getModifiedAt() != null) {
            values.put("\"modified\"", Double.valueOf(photo.getModifiedAt().getMillis()) / 1000);
        } else {
            values.putNull("\"modified\"");
        }

        if (photo.getCreatedAt() != null) {
            values.put("\"created\"", Double.valueOf(photo.getCreatedAt().getMillis()) / 1000);
        } else {
            values.putNull("\"created\"");
        }

        if (photo.getParseID() != null) {
            values.put("\"parse_id\"", photo.getParseID());
        } else {
            values.putNull("\"parse_id\"");
        }

        return values;
    }

    /**
     * Appends LIMIT 1 to the caller's condition and returns the single match, or null when there
     * is none. The match still has its metrics and segment loaded through queryTracks.
     */
    private CCTrack findFirstTrack(String args) {
        List<CCTrack> tracks = queryTracks(args + " LIMIT 1");
        return tracks.size() > 0 ? tracks.get(0) : null;
    }

    /**
     * Reads columns at the positions fixed by the SELECT list in queryTracks. The cursor must
     * already be on a row.
     */
    private CCTrack cursorToTrack(Cursor cursor) {
        CCTrack track = new CCTrack();

        track.setId(cursor.getInt(0));
        track.setName(cursor.getString(1));
        track.setComment(cursor.getString(2));
        track.setStartDate(cursor.getDouble(3));
        track.setFinishDate(cursor.getDouble(4));
        track.setDuration(cursor.getDouble(5));
        track.setUser(cursor.getInt(6));
        track.setRoute(cursor.getInt(7));
        track.setTz(cursor.getInt(8));
        track.setRating(cursor.getInt(9));
        track.setActivity(ActivityType.fromId(cursor.getInt(10)));
        track.setWeatherConditions(Weather.fromId(cursor.getInt(11)));
        track.setSnowConditions(SnowCondition.fromId(cursor.getInt(12)));
        // Any stored value other than 1, including 0, reads as false. The same applies to visible
        // and barometer below.
        track.setIncludeInSeason(cursor.getInt(13) == 1);
        track.setTrimStart(cursor.getDouble(14));
        track.setTrimFinish(cursor.getDouble(15));

        // Stored seconds become milliseconds for DateTime. For example, 1.25 gives 1250, and the
        // longValue conversion drops fractions of a millisecond.
        if (!cursor.isNull(16)) {
            track.setCreatedAtUtc(new DateTime(Double.valueOf(cursor.getDouble(16) * 1000).longValue(), DateTimeZone.UTC));
        }

        if (!cursor.isNull(17)) {
            track.setModifiedAt(new DateTime(Double.valueOf(cursor.getDouble(17) * 1000).longValue(), DateTimeZone.UTC));
        }

        track.setParseId(cursor.getString(18));
        track.setPlatform(cursor.getString(19));

        if (!cursor.isNull(20)) {
            track.setSensorDataModifiedAt(new DateTime(Double.valueOf(cursor.getDouble(20) * 1000).longValue(), DateTimeZone.UTC));
        }

        track.setVisible(cursor.getInt(21) == 1);
        track.setHasBarometer(cursor.getInt(22) == 1);
        track.setSyncVersion(cursor.getInt(23));
        if (!cursor.isNull(24)) {
            track.setSyncIdentifier(cursor.getString(24));
        }
        return track;
    }

    /**
     * Writes 22 columns and leaves out id, user, route and flags. Inserts therefore use the table
     * defaults, including flags 0, and updates keep the stored values of those columns. visible
     * and barometer are Booleans, which the platform binds as 1 or 0.
     */
    private ContentValues trackToValues(CCTrack track) {
        ContentValues values = new ContentValues();
        values.put("\"name\"", track.getName());
        values.put("\"comment\"", track.getComment());
        values.put("\"tz\"", track.getTz());
        values.put("\"start_date\"", track.getStartDate());
        values.put("\"finish_date\"", track.getFinishDate());
        values.put("\"duration\"", track.getDuration());
        values.put("\"rating\"", track.getRating());
        values.put("\"activity\"", ActivityType.idOf(track.getActivity()));
        values.put("\"weather_conditions\"", Weather.idOf(track.getWeatherConditions()));
        values.put("\"snow_conditions\"", SnowCondition.idOf(track.getSnowConditions()));
        values.put("\"include_in_season\"", track.isIncludeInSeason() ? 1 : 0);
        values.put("\"trim_start\"", track.getTrimStart());
        values.put("\"trim_finish\"", track.getTrimFinish());
        values.put("\"parse_id\"", track.getParseId());

        // Times are stored as fractional seconds, so 1500 ms becomes 1.5, the inverse of the
        // conversion in cursorToTrack.
        if (track.getModifiedAt() != null) {
            values.put("\"modified\"", Double.valueOf(track.getModifiedAt().getMillis()) / 1000);
        } else {
            values.putNull("\"modified\"");
        }

        if (track.getCreatedAt() != null) {
            values.put("\"created\"", Double.valueOf(track.getCreatedAt().getMillis()) / 1000);
        } else {
            values.putNull("\"created\"");
        }

        if (track.getSensorDataModifiedAt() != null) {
            values.put("\"sensor_data_modified\"", Double.valueOf(track.getSensorDataModifiedAt().getMillis()) / 1000);
        } else {
            values.putNull("\"sensor_data_modified\"");
        }

        values.put("\"platform\"", track.getPlatform());
        values.put("\"visible\"", track.isVisible());
        values.put("\"barometer\"", track.isBarometerEnabled());
        values.put("\"sync_version\"", track.getSyncVersion());
        if (track.getSyncIdentifier() != null) {
            values.put("\"sync_identifier\"", track.getSyncIdentifier());
        }
        else {
            values.putNull("\"sync_identifier\"");
        }

        return values;
    }
}
