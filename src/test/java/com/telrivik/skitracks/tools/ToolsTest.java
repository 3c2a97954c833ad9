/*
 * Exercises the tools screen against three stored, finished tracks. It backs them up as SKIZ
 * files, renames them with a custom naming format, and writes a copy of the database for recovery.
 * Each tool is opened by tapping its row, whose position is taken from the key order of
 * ToolRegistry's tools. The tools' work finishes off the main thread, so waitFor polls a condition
 * while idling the looper. The storage write permission is granted before the screen is built, so
 * the tools can write their files.
 */
package com.telrivik.skitracks.tools;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telrivik.skitracks.AppTestCase;
import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.dataobjects.CCTrackLocation;
import com.telrivik.skitracks.importexport.skiz.SkizTrackImporter;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ToolsTest extends AppTestCase {
  private LocalTrackStorage storage;
  private ToolsActivity tools;

  @Before
  public void threeTracksAndTheToolsScreen() {
    storage = app.getComponent().getLocalTrackStorage();
    // The first two tracks start on the same day, four hours apart, and the third two days later;
    // the naming test relies on this for its day and session numbers.
    addTrack("First", "2021-01-10T09:00:00Z");
    addTrack("Second", "2021-01-10T13:00:00Z");
    addTrack("Third", "2021-01-12T09:00:00Z");
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    tools = Robolectric.buildActivity(ToolsActivity.class, ToolsActivity.createIntent(app)).setup().get();
    idle();
  }

  private void addTrack(String name, String isoStart) {
    CCTrack track = new CCTrack();
    track.setName(name);
    // Start and finish dates are in seconds, from milliseconds divided by 1000; each track lasts
    // 3600 s.
    track.setStartDate(org.joda.time.DateTime.parse(isoStart).getMillis() / 1000.0);
    track.setFinishDate(track.getStartDate() + 3600);
    track.setVisible(true);
    storage.insertTrack(track);
    storage.finishTrack(track);
    for (int i = 0; i < 5; i++) {
      // Five locations per track, each 0.001° further north and 10 m lower; the backup test
      // expects five back from each file.
      storage.saveTrackLocation(track, new CCTrackLocation(0, track.getStartDate() + i * 60, 47.0 + i * 0.001, 11.0, 2000 - i * 10, 5, 90, 5, 5));
    }
  }

  /** Taps the tool's row of the list, as the user does. */
  private void openTool(String key) {
    ListView list = tools.findViewById(android.R.id.list);
    // Assumes the rows follow the registry's key order and that the row is a laid-out child of the
    // list.
    int position = new ArrayList<>(ToolRegistry.getInstance().getTools().keySet()).indexOf(key);
    list.performItemClick(list.getChildAt(position), position, position);
    idle();
  }

  private static void waitFor(Callable<Boolean> done) throws Exception {
    // Up to 200 checks, 50 ms apart, for about 10 s; the final assert fails the test if the
    // condition never held.
    for (int i = 0; i < 200 && !done.call(); i++) {
      idle();
      Thread.sleep(50);
    }
    assertTrue(done.call());
  }

  @Test
  public void backupWritesOneSkizPerTrackThatImportsBack() throws Exception {
    openTool("backup_tool_key");
    tools.findViewById(R.id.btn_backup).performClick();
    File dir = new File(CoreApplication.BACKUP_DIR);
    // Waits until the backup has written one file per track.
    waitFor(() -> dir.listFiles() != null && dir.listFiles().length == 3);
    HashSet<String> names = new HashSet<>();
    for (File file : dir.listFiles()) {
      // Each backup file must import back to a track with its name and all five locations.
      CCTrack track = new SkizTrackImporter().importFile(file);
      names.add(track.getName());
      assertEquals(5, track.getLocations().size());
    }
    assertEquals(new HashSet<>(Arrays.asList("First", "Second", "Third")), names);
  }

  @Test
  public void namingWithACustomFormatRenamesEveryTrack() throws Exception {
    openTool("naming_tool_key");
    tools.findViewById(R.id.btn_set_custom_format).performClick();
    AlertDialog format = ShadowAlertDialog.getLatestAlertDialog();
    EditText input = (EditText) shadowOf(format).getView();
    input.setText("[track] [day] [session] [short season]");
    format.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    // The accepted format is shown as the current one.
    assertEquals("[track] [day] [session] [short season]", ((TextView) tools.findViewById(R.id.tracknaming_current_format)).getText().toString());

    tools.findViewById(R.id.updateTracksBtn).performClick();
    // Confirms applying the format to all stored tracks.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The history comes back newest first. Tracks are numbered 1 to 3 by start, the later day is
    // day 2, and of the two tracks on day 1 only the second gets a session number.
    List<String> expected = Arrays.asList("Track 3 Day 2 2021", "Track 2 Day 1 Session 2 2021", "Track 1 Day 1 2021");
    waitFor(() -> names().equals(expected));
  }

  private List<String> names() {
    List<String> names = new ArrayList<>();
    for (CCTrack track : storage.getHistoryTracks(false)) names.add(track.getName());
    return names;
  }

  @Test
  public void recoveryWritesTheDatCopyAndMailsItToSupport() throws Exception {
    openTool(RecoveryTool.debugToolKey);
    tools.findViewById(R.id.btn_debug).performClick();
    File dir = new File(CoreApplication.RECOVERY_DIR);
    // The chooser starting marks the copy as written.
    waitFor(() -> shadowOf(tools).peekNextStartedActivity() != null);
    File[] copies = dir.listFiles();
    assertEquals(1, copies.length);
    assertTrue(copies[0].getName().endsWith(".dat"));
    // The copy has exactly the byte length of the database file.
    assertEquals(app.getDatabasePath("SkiTracksData.sqlite").length(), copies[0].length());

    Intent chooser = shadowOf(tools).getNextStartedActivity();
    // The send intent is wrapped in the chooser's EXTRA_INTENT.
    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertArrayEquals(new String[] {"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
    assertTrue(attached.toString().endsWith(copies[0].getName()));
    // The attachment's Uri ends in the copy's file name and can be opened through the content
    // resolver.
    assertNotNull(app.getContentResolver().openInputStream(attached));
  }
}
