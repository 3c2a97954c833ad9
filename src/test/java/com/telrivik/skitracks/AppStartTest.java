/*
 * Robolectric tests of what the Application does at start: wiring the database, creating folders,
 * registering three tools, repairing duplicate track ids once, sending errors that carry
 * exceptions to the crash-report log tag, and clearing the bundled default e-mail. startAgain
 * imitates a new process by resetting Parse and building a fresh SkiTracksApplication on the same
 * base context. Each such start's data store is closed, in finally or right away.
 */
package com.telrivik.skitracks;

import android.app.Instrumentation;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.parse.ParseTestSupport;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;
import com.telrivik.skitracks.tools.BackupTool;
import com.telrivik.skitracks.tools.NamingTool;
import com.telrivik.skitracks.tools.RecoveryTool;
import com.telrivik.skitracks.tools.Tool;
import com.telrivik.skitracks.tools.ToolRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AppStartTest extends AppTestCase {

  /**
   * Preference key the app sets after the duplicate-id repair. The tests read and remove it to
   * control whether a start repairs again.
   */
  private static final String REPAIRED_FLAG = "com.telrivik.skitracks.trackswithsameidbughandled";

  @Test
  public void startOpensDatabaseMakesFoldersAndRegistersTools() {
    // the storage the app wired answers from the open database
    assertTrue(app.getComponent().getLocalTrackStorage().getHistoryTracks(true).isEmpty());
    for (String dir : new String[]{CoreApplication.THUMBNAILS_DIR, CoreApplication.GPX_DIR,
        CoreApplication.KMZ_DIR, CoreApplication.SKIZ_DIR, CoreApplication.IMPORT_SKIZ_DIR,
        CoreApplication.GALLERY_DIR, CoreApplication.RECOVERY_DIR}) {
      assertTrue(dir, new File(dir).isDirectory());
    }
    assertTrue(new File(CoreApplication.THUMBNAILS_DIR, ".nomedia").isFile());
    Map<String, Tool> tools = ToolRegistry.getInstance().getTools();
    assertEquals(3, tools.size());
    assertTrue(tools.get("backup_tool_key") instanceof BackupTool);
    assertTrue(tools.get("naming_tool_key") instanceof NamingTool);
    assertTrue(tools.get(RecoveryTool.debugToolKey) instanceof RecoveryTool);
  }

  @Test
  public void nextStartRepairsDuplicateTrackIdsOnce() {
    // The start that set up this test already ran the repair on an empty database and set the
    // flag.
    assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(REPAIRED_FLAG, false));
    LocalTrackStorage storage = app.getComponent().getLocalTrackStorage();
    // The assertions below require the following. Of two dup tracks that do not overlap, the later
    // loses its id and gets a modification time. Of the dup2 pair, the trimmed one loses its id
    // and has its trim reset to 0, while the one inside its span keeps dup2. A lone id stays.
    CCTrack first = finished(storage, "dup", 1000, 2000, 0);
    CCTrack later = finished(storage, "dup", 3000, 4000, 0);        // starts after the other ends
    CCTrack trimmed = finished(storage, "dup2", 5000, 6000, 5800);  // trimmed to the other's finish
    CCTrack overlapping = finished(storage, "dup2", 5500, 5800, 0);
    CCTrack single = finished(storage, "single", 7000, 8000, 0);
    // the flag written by this start is cleared, as on a device whose app last ran before the fix
    PreferenceManager.getDefaultSharedPreferences(app).edit().remove(REPAIRED_FLAG).commit();

    // The old storage object is still used for reloading, so the checks rely on it reading the
    // same database the restarted app repaired.
    SkiTracksApplication restarted = startAgain();
    try {
      assertEquals("dup", reload(storage, first).getParseId());
      CCTrack repaired = reload(storage, later);
      assertNull(repaired.getParseId());
      assertNotNull(repaired.getModifiedAt());
      CCTrack untrimmed = reload(storage, trimmed);
      assertNull(untrimmed.getParseId());
      assertEquals(0.0, untrimmed.getTrimFinish(), 0.0);
      assertEquals("dup2", reload(storage, overlapping).getParseId());
      assertEquals("single", reload(storage, single).getParseId());
      assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(REPAIRED_FLAG, false));
    } finally {
      restarted.getDataStore().close();
    }

    // once done, a later start leaves new duplicates alone
    CCTrack again = finished(storage, "dup3", 1000, 2000, 0);
    CCTrack againLater = finished(storage, "dup3", 3000, 4000, 0);
    restarted = startAgain();
    try {
      assertEquals("dup3", reload(storage, again).getParseId());
      assertEquals("dup3", reload(storage, againLater).getParseId());
    } finally {
      restarted.getDataStore().close();
    }
  }

  @Test
  public void loggedErrorsWithAnExceptionReachTheCrashReporter() {
    // The log is cleared first so that only the three calls below are examined.
    ShadowLog.clear();
    Timber.d("route drawn");
    Timber.e("no fix yet");
    IOException failure = new IOException("disk full");
    Timber.e(failure, "export failed");
    List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("Crashlytics");
    assertTrue(reports.stream().anyMatch(item -> item.msg.contains("export failed")));
    assertTrue(reports.stream().anyMatch(item -> item.throwable == failure));
    // Debug logs, and errors without an exception, must not produce a crash-report entry.
    assertTrue(reports.stream().noneMatch(item -> item.msg.contains("route drawn") || item.msg.contains("no fix yet")));
  }

  @Test
  public void startClearsOnlyTheBundledDefaultEmail() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    // The app's bundled e-mail string is stored as the default, and a start must replace it with
    // an empty string. Any other address must survive a start unchanged.
    prefs.edit().putString("default_email_preference", app.getString(R.string.email_android)).commit();
    startAgain().getDataStore().close();
    assertEquals("", prefs.getString("default_email_preference", null));

    prefs.edit().putString("default_email_preference", "skier@mail.example").commit();
    startAgain().getDataStore().close();
    assertEquals("skier@mail.example", prefs.getString("default_email_preference", null));
  }

  /** A new process: the platform builds the Application named by the manifest and runs onCreate. */
  private SkiTracksApplication startAgain() {
    // Parse is reset first because the new Application's onCreate initializes it again.
    ParseTestSupport.reset();
    try {
      SkiTracksApplication restarted = (SkiTracksApplication)
          Instrumentation.newApplication(SkiTracksApplication.class, app.getBaseContext());
      restarted.onCreate();
      return restarted;
    } catch (ReflectiveOperationException e) {
      // A reflection failure is turned into an AssertionError, so the test fails instead of having
      // to declare a checked exception.
      throw new AssertionError(e);
    }
  }

  private static CCTrack finished(LocalTrackStorage storage, String parseId, double start,
      double finish, double trimFinish) {
    CCTrack track = new CCTrack();
    track.setParseId(parseId);
    track.setStartDate(start);
    track.setFinishDate(finish);
    track.setTrimFinish(trimFinish);
    storage.insertTrack(track);
    storage.finishTrack(track);
    return track;
  }

  private static CCTrack reload(LocalTrackStorage storage, CCTrack track) {
    // Reads the row by the track's id, so the checks see what the repair stored rather than the
    // old in-memory object.
    return storage.getTrackById(track.getId());
  }
}
