/*
 * Drives the app's SKIZ, GPX and KMZ file paths end to end under Robolectric, using the real local
 * storage. storedTrack builds a finished track with locations, two sections and a photo, then
 * reloads it. share opens the track's history screen, picks a Share option and returns the content
 * URI the app hands to the chooser. The import tests feed SKIZ files in through the import folder
 * at start or through a VIEW intent, wait for the result dialog and compare the new track with the
 * original field by field. The writer tests parse the shared files as XML or ZIP and check points,
 * times, names and photos.
 */
package com.telrivik.skitracks.importexport;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.telrivik.skitracks.AppTestCase;
import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.dataobjects.ActivityType;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.dataobjects.CCTrackLocation;
import com.telrivik.skitracks.dataobjects.CCTrackPhoto;
import com.telrivik.skitracks.dataobjects.CCTrackSection;
import com.telrivik.skitracks.dataobjects.SegmentKind;
import com.telrivik.skitracks.dataobjects.WinterActivityType;
import com.telrivik.skitracks.importexport.skiz.SkizExportObservable;
import com.telrivik.skitracks.importexport.skiz.SkizWriter;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;
import com.telrivik.skitracks.ui.history.HistoryDisplayActivity;
import com.telrivik.skitracks.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** SKIZ import (start folder, VIEW intent, errors) and the GPX / KMZ / SKIZ writers. */
public class TrackFilesTest extends AppTestCase {

  /**
   * Every helper reads and writes through the app component's storage, so the tests see the same
   * data the activities use.
   */
  private LocalTrackStorage storage() {
    return app.getComponent().getLocalTrackStorage();
  }

  /** A finished track with two sections, locations with and without altitude, and a photo. */
  private CCTrack storedTrack() throws Exception {
    // The track is inserted first so it has an id before its metrics, locations and photo are
    // saved against it.
    LocalTrackStorage storage = storage();
    CCTrack track = storage.insertTrack(CCTrack.Companion.createNew());
    track.setName("Morning laps");
    // The comment holds <, > and &, so assertSameTrack passes only if the SKIZ export escapes them
    // and the import restores them.
    track.setComment("Fresh <snow> & sun");
    // Start and finish times have fractional seconds, and assertSameTrack compares them to within
    // 1e-9, so export must keep the sub-second part.
    track.setStartDate(1700000000.25);
    track.setFinishDate(1700000600.75);
    track.setDuration(600.5);
    track.setTz(3600);
    track.setRating(4);
    track.setActivity(ActivityType.SNOWBOARDING);
    track.getTrackMetrics().setDistance(1234.5);
    track.getTrackMetrics().setMaxSpeed(15.25);
    track.getTrackMetrics().setVerticalGain(120.0);
    track.getTrackMetrics().setVerticalLoss(130.0);
    track.getTrackMetrics().setTotalAltitude(250.0);
    track.getTrackMetrics().setDuration(600.5);
    track.getTrackMetrics().setAscents(1);
    track.getTrackMetrics().setDescents(1);
    storage.saveTrackMetrics(track.getTrackMetrics());
    List<CCTrackLocation> locations = new ArrayList<>();
    for (int i = 0; i < 6; i++) {
      // For i = 0..5 this gives altitudes 1500.5, 1520.5, 0.0, 1560.5, 1580.5 and 0.0; the two
      // zero points also get 0.0 instead of 8.0 as the last constructor argument.
      double altitude = i % 3 == 2 ? 0.0 : 1500.5 + 20 * i; // every third point has no altitude
      // Points are 120 s apart from the start date, so the sixth lands at 1700000600.25, half a
      // second before the finish date; latitude steps by 0.001 and longitude by 0.002.
      locations.add(new CCTrackLocation(0, 1700000000.25 + 120 * i, 46.5 + 0.001 * i, 7.25 + 0.002 * i,
          altitude, 3.5 + i, 90.0, 5.0, altitude == 0.0 ? 0.0 : 8.0));
    }
    // Locations are stored against the track's segment, and the returned track gets them back only
    // through loaded.
    storage.saveTrackLocations(locations, track.getTrackSegment());
    // A lift and then a run split the track at 1700000300.5, and together they cover start to
    // finish exactly.
    storage.saveTrackSections(Arrays.asList(
        section(SegmentKind.LIFT, WinterActivityType.WINTER_SKI_LIFT, 1700000000.25, 1700000300.5, track),
        section(SegmentKind.SKI_RUN, WinterActivityType.WINTER_SKI_RUN, 1700000300.5, 1700000600.75, track)));
    // A real JPEG is written so the photo has a file the exporters can copy and the importer can
    // restore; assertSamePhoto checks that the file exists after import.
    File image = new File(CoreApplication.IMAGES_DIR, "summit.jpg");
    try (FileOutputStream out = new FileOutputStream(image)) {
      Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    CCTrackPhoto photo = new CCTrackPhoto("summit.jpg", "summit.jpg");
    photo.setTrackID(track.getId());
    photo.setTimestamp(1700000250.5);
    photo.setLatitude(46.501);
    photo.setLongitude(7.252);
    photo.setAltitude(1520.0);
    storage.saveTrackPhotoData(photo);
    // Finishing and updating come after every part is saved, and the track handed back is reloaded
    // so comparisons use stored values rather than this in-memory object.
    storage.finishTrack(track);
    storage.updateTrack(track);
    return loaded(track.getId());
  }

  /**
   * Builds a section whose metrics depend on its kind. The first metrics argument is finish minus
   * start, which is 300.25 for both sections here. The two arguments after 1650.5 swap between
   * lift and run, so the two sections differ. The 4.5 is read back as the speed by a later test.
   */
  private static CCTrackSection section(SegmentKind kind, WinterActivityType type, double start, double finish, CCTrack track) {
    CCTrackSection section = new CCTrackSection();
    section.name = kind == SegmentKind.LIFT ? "Chair 1" : "Blue run";
    section.startTime = start;
    section.finishTime = finish;
    section.legacyType = kind;
    section.type = type;
    // The import gives sections a new segment id, so assertSameTrack copies the imported segmentId
    // across before comparing.
    section.segmentId = track.getTrackSegment().getIndex();
    section.metrics = new CCTrackSection.Metrics(finish - start, 4.5, 800.0, 150.0, 9.5, 21.0, 1500.5, 1650.5,
        kind == SegmentKind.LIFT ? 1500.5 : 1650.5, kind == SegmentKind.LIFT ? 1650.5 : 1500.5, finish - start, 0.0, 0.0);
    return section;
  }

  /** The track as the app's storage gives it back, with its locations. */
  private CCTrack loaded(int id) {
    // Locations are read separately and set on the segment, so the returned track carries them for
    // comparisons and for the exporters.
    CCTrack track = storage().getTrackById(id);
    track.getTrackSegment().setLocations(storage().getTrackLocations(track));
    return track;
  }

  /**
   * Returns the first history track that is not the original. Tests that import one file into a
   * store holding only the original rely on there being exactly one such track.
   */
  private CCTrack importedBesides(CCTrack original) {
    for (CCTrack track : storage().getHistoryTracks(false)) {
      if (track.getId() != original.getId()) return loaded(track.getId());
    }
    throw new AssertionError("no imported track in the history");
  }

  /**
   * Compares everything the SKIZ round trip should keep. Ids and segment ids differ after import,
   * so they are copied from the actual track into the expected one first; this mutates the
   * expected track.
   */
  private static void assertSameTrack(CCTrack expected, CCTrack actual) {
    assertEquals(expected.getName(), actual.getName());
    assertEquals(expected.getComment(), actual.getComment());
    assertEquals(expected.getStartDate(), actual.getStartDate(), 1e-9);
    assertEquals(expected.getFinishDate(), actual.getFinishDate(), 1e-9);
    assertEquals(expected.getDuration(), actual.getDuration(), 1e-9);
    assertEquals(expected.getTz(), actual.getTz());
    assertEquals(expected.getRating(), actual.getRating());
    assertEquals(expected.getActivity(), actual.getActivity());
    // Metrics carry the owning track's id, which is the new track's id after import, so it is
    // aligned before the equality check.
    expected.getTrackMetrics().setTrackId(actual.getId());
    assertEquals(expected.getTrackMetrics(), actual.getTrackMetrics());
    List<CCTrackLocation> expectedLocations = expected.getTrackSegment().getLocations();
    List<CCTrackLocation> actualLocations = actual.getTrackSegment().getLocations();
    assertEquals(expectedLocations.size(), actualLocations.size());
    for (int i = 0; i < expectedLocations.size(); i++) {
      // Only the segment id is taken from the imported point; every other field, including the
      // zero altitudes, must match through equals.
      expectedLocations.get(i).setSegmentId(actualLocations.get(i).getSegmentId());
      assertEquals(expectedLocations.get(i), actualLocations.get(i));
    }
    List<CCTrackSection> expectedSections = expected.getTrackSegment().getSections();
    List<CCTrackSection> actualSections = actual.getTrackSegment().getSections();
    // Pinned to 2, the lift and run that storedTrack saves, so the index loop below cannot run
    // past the imported list.
    assertEquals(2, actualSections.size());
    for (int i = 0; i < expectedSections.size(); i++) {
      // The copy keeps every expected field but takes segmentId and locations from the imported
      // section, so only those two may differ.
      CCTrackSection copy = expectedSections.get(i).copy(expectedSections.get(i).name, expectedSections.get(i).startTime,
          expectedSections.get(i).finishTime, actualSections.get(i).segmentId, expectedSections.get(i).legacyType,
          expectedSections.get(i).category, expectedSections.get(i).comment, expectedSections.get(i).type,
          expectedSections.get(i).url, expectedSections.get(i).uuid, expectedSections.get(i).metrics, actualSections.get(i).locations);
      assertEquals(copy, actualSections.get(i));
    }
  }

  /**
   * Photos must match on time and position. Image and thumbnail names may change on import, so
   * only the presence of their files is checked.
   */
  private static void assertSamePhoto(CCTrackPhoto expected, CCTrackPhoto actual) {
    assertEquals(expected.getTimestamp(), actual.getTimestamp(), 1e-9);
    assertEquals(expected.getLatitude(), actual.getLatitude(), 1e-9);
    assertEquals(expected.getLongitude(), actual.getLongitude(), 1e-9);
    assertEquals(expected.getAltitude(), actual.getAltitude(), 1e-9);
    assertTrue(new File(CoreApplication.IMAGES_DIR, actual.getImage()).isFile());
    assertTrue(new File(CoreApplication.THUMBNAILS_DIR, actual.getThumbnail()).isFile());
  }

  /** Waits for the dialog with the given title (the import runs on an io thread). */
  private static AlertDialog awaitDialog(int title) throws InterruptedException {
    // The titles are compared with contentEquals because the shadow returns a CharSequence. The
    // loop polls up to 200 times at 25 ms, about 5 seconds, idling the main looper between tries.
    String wanted = org.robolectric.RuntimeEnvironment.getApplication().getString(title);
    for (int i = 0; i < 200; i++) {
      idle();
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      if (dialog != null && dialog.isShowing() && wanted.contentEquals(shadowOf(dialog).getTitle())) return dialog;
      Thread.sleep(25);
    }
    throw new AssertionError("no dialog " + wanted);
  }

  /** History detail → ⋮ Share → the option at index (no Facebook: Photos, KMZ, GPX, SKIZ); the shared file's URI. */
  private Uri share(CCTrack track, int option) throws InterruptedException {
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    HistoryDisplayActivity activity = Robolectric.buildActivity(HistoryDisplayActivity.class,
        HistoryDisplayActivity.HistoryDisplayIntentFactory.createIntent(app, track.getId(), track.getName())).setup().get();
    // Selecting menu_share shows a list dialog, and clicking item option picks the format. With
    // the order in the javadoc, 1 is KMZ, 2 is GPX and 3 is SKIZ.
    activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_share));
    idle();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
    for (int i = 0; i < 200; i++) {
      idle();
      // The chooser intent appears only after the export finishes, so it is polled for. The SEND
      // intent inside it carries the file as the first EXTRA_STREAM entry.
      Intent chooser = shadowOf(activity).getNextStartedActivity();
      if (chooser != null) {
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return (Uri) send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
      }
      Thread.sleep(25);
    }
    throw new AssertionError("nothing shared");
  }

  private Intent startMainAndGetImportIntent() {
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    idle();
    Intent intent = shadowOf(main).getNextStartedActivity();
    // MainActivity may start several activities at launch. The queue is drained until the one
    // aimed at ImportActivity is found, or until it runs out and returns null.
    while (intent != null && !ImportActivity.class.getName().equals(intent.getComponent().getClassName())) {
      intent = shadowOf(main).getNextStartedActivity();
    }
    assertNotNull("MainActivity did not open the import screen", intent);
    return intent;
  }

  @Test
  public void skizWrittenByTheAppImportsFromTheFolderAtStart() throws Exception {
    CCTrack original = storedTrack();
    // Option 3 is SKIZ; the shared content is copied into the import folder as a queued file for
    // the app to find at start.
    Uri shared = share(original, 3);
    File queued = new File(CoreApplication.IMPORT_SKIZ_DIR, "morning.skiz");
    try (InputStream in = app.getContentResolver().openInputStream(shared)) {
      Files.copy(in, queued.toPath());
    }

    // Starting MainActivity with that file queued must lead to the import screen. The returned
    // intent then drives ImportActivity by hand, because Robolectric only records started
    // activities.
    Intent intent = startMainAndGetImportIntent();
    Robolectric.buildActivity(ImportActivity.class, intent).setup();
    awaitDialog(R.string.import_completed);

    CCTrack imported = importedBesides(original);
    assertSameTrack(original, imported);
    // The first photo of each track is compared, so export and import must carry both the photo
    // file and its metadata.
    assertSamePhoto(storage().getTrackPhotos(original).get(0), storage().getTrackPhotos(imported).get(0));
    assertFalse("the imported file is removed from the folder", queued.exists());
  }

  @Test
  public void skizHandedOverByAnotherAppImportsThroughViewIntent() throws Exception {
    CCTrack original = storedTrack();
    new File(CoreApplication.BACKUP_DIR).mkdirs(); // as Tools → Backup does before SkizWriter.exportTrack
    Uri uri = TrackFileProvider.getUriForFile(app, SkizWriter.exportTrack(original));
    Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/skiz");
    // Checks that the manifest routes a VIEW of application/skiz to ImportActivity, the entry
    // point used when another app opens the file.
    assertEquals(ImportActivity.class.getName(),
        app.getPackageManager().resolveActivity(view, 0).activityInfo.name);

    Robolectric.buildActivity(ImportActivity.class, view).setup();
    awaitDialog(R.string.import_completed);

    CCTrack imported = importedBesides(original);
    assertSameTrack(original, imported);
    assertSamePhoto(storage().getTrackPhotos(original).get(0), storage().getTrackPhotos(imported).get(0));
  }

  /**
   * Writes a ZIP with a single entry so each test can shape a SKIZ by hand.
   */
  private static void writeZip(File file, String entry, String text) throws Exception {
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
      zip.putNextEntry(new ZipEntry(entry));
      zip.write(text.getBytes("UTF-8"));
      zip.closeEntry();
    }
  }

  @Test
  public void malformedSkizShowsErrorDialogWhereTryAgainRetriesAndContinueSkips() throws Exception {
    // With this action ImportActivity reads the files in the import folder, as the asserts on
    // bad.skiz and empty.skiz show.
    Intent fromStart = new Intent(app, ImportActivity.class).setAction("com.telrivik.skitrack.ImportTracksFromDirectory");
    // a bad number in Track.xml: the import fails with the error dialog, nothing is stored
    File bad = new File(CoreApplication.IMPORT_SKIZ_DIR, "bad.skiz");
    // The duration "ten" is not a number. The import must fail with the file name in the message
    // and store nothing.
    writeZip(bad, "Track.xml", "<track version=\"1.0\" name=\"Bad\" duration=\"ten\"><metrics/></track>");
    Robolectric.buildActivity(ImportActivity.class, fromStart).setup();
    AlertDialog error = awaitDialog(R.string.import_failed_title);
    assertEquals(app.getString(R.string.could_not_import_format, "bad.skiz"), shadowOf(error).getMessage().toString());
    assertEquals(0, storage().getHistoryTracks(true).size());

    // the file is mended, then "Try again" imports it
    writeZip(bad, "Track.xml", "<track version=\"1.0\" name=\"Mended\" duration=\"10\"><metrics/></track>");
    // "Try again" is the positive button; it re-reads the now mended file, which is then removed
    // from the folder.
    error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    awaitDialog(R.string.import_completed);
    assertEquals("Mended", storage().getHistoryTracks(false).get(0).getName());
    assertFalse(bad.exists());

    // a SKIZ without Track.xml: "Continue" skips it and deletes it from the import folder
    File empty = new File(CoreApplication.IMPORT_SKIZ_DIR, "empty.skiz");
    // The only entry is Nodes.csv, so there is no Track.xml. "Continue", the negative button,
    // skips the file, still ends with the completion dialog and deletes it, which leaves only
    // Mended in the history.
    writeZip(empty, "Nodes.csv", "");
    Robolectric.buildActivity(ImportActivity.class, fromStart).setup();
    awaitDialog(R.string.import_failed_title).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    awaitDialog(R.string.import_completed);
    assertFalse(empty.exists());
    assertEquals(1, storage().getHistoryTracks(true).size());
  }

  @Test
  public void skizFieldsUnknownOrWithCommasImportWhole() throws Exception {
    // a field this version does not know, written as an empty element, before one it knows
    File newer = new File(CoreApplication.IMPORT_SKIZ_DIR, "newer.skiz");
    // The unknown empty calories element comes before maxspeed, and the import must step past it
    // and still read 12.5.
    writeZip(newer, "Track.xml", "<track version=\"1.0\" name=\"Newer\" duration=\"10\"><metrics><calories/><maxspeed>12.5</maxspeed></metrics></track>");
    Robolectric.buildActivity(ImportActivity.class, new Intent(app, ImportActivity.class).setAction("com.telrivik.skitrack.ImportTracksFromDirectory")).setup();
    awaitDialog(R.string.import_completed);
    assertEquals(12.5, storage().getHistoryTracks(false).get(0).getTrackMetrics().getMaxSpeed(), 0);

    // a section named with a comma goes out in Segments.csv and comes back with its figures
    CCTrack original = storedTrack();
    // The rename is made only on the in-memory track that exportTrack writes.
    original.getTrackSegment().getSections().get(1).setName("Blue run, lower");
    new File(CoreApplication.BACKUP_DIR).mkdirs();
    Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(TrackFileProvider.getUriForFile(app, SkizWriter.exportTrack(original)), "application/skiz");
    Robolectric.buildActivity(ImportActivity.class, view).setup();
    awaitDialog(R.string.import_completed);
    CCTrackSection run = null;
    // The history now holds the original, Newer and the new import, and the loop picks the one
    // that is neither; run stays null if no such track exists.
    for (CCTrack track : storage().getHistoryTracks(false)) {
      if (track.getId() != original.getId() && !track.getName().equals("Newer")) run = loaded(track.getId()).getTrackSegment().getSections().get(1);
    }
    // The comma comes back as a space, which gives two spaces. The section's speed of 4.5 still
    // arrives intact.
    assertEquals("Blue run  lower", run.getName());
    assertEquals(4.5, run.getMetrics().getSpeed(), 0);
  }

  /**
   * Closes the stream after parsing, including ZIP entry streams passed in.
   */
  private static Document xml(InputStream in) throws Exception {
    try (InputStream stream = in) {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
    }
  }

  @Test
  public void gpxAndKmzSharedFromHistoryHoldThePointsAndTimes() throws Exception {
    CCTrack track = storedTrack();
    List<CCTrackLocation> locations = track.getTrackSegment().getLocations();

    // Option 2 is GPX. There must be one trkpt per location, in the same order.
    Document gpx = xml(app.getContentResolver().openInputStream(share(track, 2)));
    NodeList points = gpx.getElementsByTagName("trkpt");
    assertEquals(locations.size(), points.getLength());
    for (int i = 0; i < locations.size(); i++) {
      Element point = (Element) points.item(i);
      assertEquals(locations.get(i).getLatitude(), Double.parseDouble(point.getAttribute("lat")), 1e-9);
      assertEquals(locations.get(i).getLongitude(), Double.parseDouble(point.getAttribute("lon")), 1e-9);
      // The zero-altitude points must still be written with an ele of 0.
      assertEquals(locations.get(i).getAltitude(), Double.parseDouble(point.getElementsByTagName("ele").item(0).getTextContent()), 1e-9);
      long time = org.joda.time.DateTime.parse(point.getElementsByTagName("time").item(0).getTextContent()).getMillis();
      // Both sides are cut to whole seconds: the timestamp 1700000000.25 becomes 1700000000, and
      // the parsed milliseconds are divided by 1000.
      assertEquals((long) locations.get(i).getTimestamp(), time / 1000); // GPX times are whole seconds
    }

    // The name holds &, < and >, so it must survive KML escaping. It is saved so that the share
    // screen reads it from storage.
    track.setName("Laps & <fun>");
    storage().updateTrack(track);
    Uri kmz = share(track, 1);
    // The KMZ is copied to a temp file because ZipFile opens a File, not a stream.
    File copy = File.createTempFile("track", ".kmz");
    try (InputStream in = app.getContentResolver().openInputStream(kmz)) {
      Files.copy(in, copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
    try (ZipFile zip = new ZipFile(copy)) {
      Document kml = xml(zip.getInputStream(zip.getEntry("doc.kml")));
      assertEquals("Laps & <fun>", kml.getElementsByTagName("name").item(0).getTextContent());
      Element line = (Element) kml.getElementsByTagName("LineString").item(0);
      // Each coordinate tuple is split on commas with longitude first. Coordinates are compared
      // with a looser tolerance of 1e-6.
      String[] tuples = line.getElementsByTagName("coordinates").item(0).getTextContent().trim().split("\\s+");
      assertEquals(locations.size(), tuples.length);
      for (int i = 0; i < locations.size(); i++) {
        String[] lonLat = tuples[i].split(",");
        assertEquals(locations.get(i).getLongitude(), Double.parseDouble(lonLat[0]), 1e-6);
        assertEquals(locations.get(i).getLatitude(), Double.parseDouble(lonLat[1]), 1e-6);
      }
      boolean photoInside = false;
      // The photo sits under a folder inside the archive, so entries are matched by their
      // /summit.jpg ending.
      for (ZipEntry entry : java.util.Collections.list(zip.entries())) photoInside |= entry.getName().endsWith("/summit.jpg");
      assertTrue("the track's photo is in the KMZ", photoInside);
    }
  }

  /**
   * Native graphics mode lets BitmapFactory decode real pixel sizes, and the 320 by 480 check
   * below depends on that.
   */
  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void kmzPhotosFitTheSizeAndOneThatIsNoImageIsLeftOut() throws Exception {
    CCTrack track = storedTrack();
    // Overwrites storedTrack's photo with a 600 by 900 image. Fitting it to a height of 480 scales
    // it by 480/900, which gives 320 by 480, the size the asserts expect.
    try (FileOutputStream out = new FileOutputStream(new File(CoreApplication.IMAGES_DIR, "summit.jpg"))) {
      Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out); // tall, and wider than 480
    }
    // notes.jpg holds plain text and cannot be decoded. The KMZ must leave it out and still be
    // written.
    Files.write(new File(CoreApplication.IMAGES_DIR, "notes.jpg").toPath(), "no image".getBytes());
    CCTrackPhoto notes = new CCTrackPhoto("notes.jpg", "notes.jpg");
    notes.setTrackID(track.getId());
    storage().saveTrackPhotoData(notes);

    File copy = File.createTempFile("track", ".kmz");
    // Option 1 is KMZ.
    try (InputStream in = app.getContentResolver().openInputStream(share(track, 1))) {
      Files.copy(in, copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
    try (ZipFile zip = new ZipFile(copy)) {
      List<String> names = new ArrayList<>();
      for (ZipEntry entry : java.util.Collections.list(zip.entries())) names.add(entry.getName());
      assertFalse(names.stream().anyMatch(name -> name.endsWith("/notes.jpg")));
      String summit = names.stream().filter(name -> name.endsWith("/summit.jpg")).findFirst().get();
      Bitmap image = BitmapFactory.decodeStream(zip.getInputStream(zip.getEntry(summit)));
      assertEquals(320, image.getWidth());
      assertEquals(480, image.getHeight());
    }
  }
}
