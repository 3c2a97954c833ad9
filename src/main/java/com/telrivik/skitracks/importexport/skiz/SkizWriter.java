/*
 * Writes a track into a SKIZ zip: Track.xml, Nodes.csv, Segment.csv, Photos.csv with Photos and
 * Thumbnails folders, and optionally raw track files. The constructor opens one zip stream on the
 * target file, and each write method adds entries to it. finish closes the stream and returns the
 * file, so it must come last. exportTrack and SkizExportObservable run the same sequence, writing
 * to BACKUP_DIR and SKIZ_DIR respectively.
 */
package com.telrivik.skitracks.importexport.skiz;

import android.graphics.Bitmap;

import com.telrivik.skitracks.SkiTracksApplication;
import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.dataobjects.CCTrackLocation;
import com.telrivik.skitracks.dataobjects.CCTrackPhoto;
import com.telrivik.skitracks.database.TrackPhotoManager;
import com.telrivik.skitracks.importexport.TrackCsv;
import com.telrivik.skitracks.importexport.TrackXmlEncoder;
import com.telrivik.skitracks.utils.AppPreferences;
import com.telrivik.skitracks.utils.BitmapUtils;
import com.telrivik.skitracks.utils.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class SkizWriter {

  private File file;
  /**
   * Buffered zip stream over the target file; it stays open across all write calls until finish.
   */
  private ZipOutputStream zipStream;
  private CCTrack track;

  /**
   * Creates or truncates the target file at once, and throws FileNotFoundException if it cannot be
   * opened.
   */
  SkizWriter(CCTrack track, File file) throws FileNotFoundException {
    this.file = file;
    FileOutputStream stream = new FileOutputStream(file);
    this.zipStream = new ZipOutputStream(new BufferedOutputStream(stream));
    this.track = track;
  }

  /**
   * Same sequence as SkizExportObservable, but it writes to tempFile in BACKUP_DIR.
   */
  public static File exportTrack(CCTrack track) throws IOException {
    SkizWriter writer = new SkizWriter(track, tempFile(track));
    writer.writeTrackXml();
    writer.writeNodes();
    writer.writeSegments();
    writer.writePhotos();
    if (AppPreferences.isRawDataOutputEnabled(CoreApplication.getAppContext())) {
      writer.writeTrackFiles();
    }
    return writer.finish();
  }

  /**
   * Adds every file in the raw directory whose name starts with the track id and an underscore, at
   * the root of the zip. For example, id 42 matches "42_a" but not "420_a".
   */
  void writeTrackFiles() throws IOException {
    String root = ((SkiTracksApplication)CoreApplication.getAppContext()).getRawDir();
    File file = new File(root + File.separator);
    for (String pathname : file.list()) {
      if (pathname.startsWith(track.getId() + "_")) {
        zipStream.putNextEntry(new ZipEntry(pathname));
        FileInputStream in = new FileInputStream(new File(root + File.separator + pathname));
        byte[] buff = new byte[16384];
        int read;
        while ((read = in.read(buff)) > 0) {
          zipStream.write(buff, 0, read);
        }
        zipStream.closeEntry();
        in.close();
      }
    }
  }

  void writePhotos() throws IOException {
    // Photos whose original file is missing are deleted through TrackPhotoManager and get no image
    // or thumbnail entry.
    List<CCTrackPhoto> photos = TrackPhotoManager.getInstance().getPhotosForTrack(track);
    for (CCTrackPhoto photo : photos) {
        if (!TrackPhotoManager.getInstance().originalExists(photo)) {
          TrackPhotoManager.getInstance().deletePhoto(photo);
          timber.log.Timber.w("Deleted missing photo: %d - %s", photo.getId(), photo.getImage());
          continue;
        }
        File photoFile = new File(CoreApplication.IMAGES_DIR + File.separator + photo.getImage());
        File thumb = new File(CoreApplication.THUMBNAILS_DIR + File.separator + photo.getThumbnail());
        if (photoFile.isFile()) {
          writePhotoEntry(photoFile, photo);
          // A missing thumbnail is regenerated from the original before its entry is written;
          // createThumbnail logs failures instead of throwing.
          if (!thumb.isFile()) {
            createThumbnail(thumb, photoFile);
          }
          writeThumbnailEntry(thumb, photo);
        }
    }
    // Photos.csv is written after the image entries, and it is written even when the track has no
    // photos.
    String photoFile = TrackCsv.formatPhotosCsv(photos);
    ZipEntry nodeEntry = new ZipEntry("Photos.csv");
    zipStream.putNextEntry(nodeEntry);
    zipStream.write(photoFile.getBytes());
    zipStream.closeEntry();
  }

  void writeNodes() throws IOException {
    ZipEntry nodeEntry = new ZipEntry("Nodes.csv");
    zipStream.putNextEntry(nodeEntry);
    // One CSV record is written per location, in the order returned by filterLocations.
    for (CCTrackLocation location : filterLocations(track)) {
      String data = TrackCsv.formatLocationCsv(location);
      zipStream.write(data.getBytes());
    }
    zipStream.closeEntry();
  }

  void writeSegments() throws IOException {
    ZipEntry zipEntry = new ZipEntry("Segment.csv");
    zipStream.putNextEntry(zipEntry);
    // A fixed "4" line is written before the section rows.
    String header = "4\n";
    zipStream.write((header + TrackCsv.formatSegmentsCsv(track.getTrackSegment().getSections())).getBytes());
    zipStream.closeEntry();
  }

  void writeTrackXml() throws IOException {
    ZipEntry zipEntry = new ZipEntry("Track.xml");
    zipStream.putNextEntry(zipEntry);
    // getBytes uses the platform default charset, as do the other CSV entries.
    String trackData = TrackXmlEncoder.toXml(track);
    zipStream.write(trackData.getBytes());
    zipStream.closeEntry();
  }

  /**
   * Only trimmed tracks are filtered, keeping locations within the trimmed start and finish inclusive;
   * untrimmed tracks export every location.
   */
  private static List<CCTrackLocation> filterLocations(CCTrack track) {
    List<CCTrackLocation> locations = track.getTrackSegment().copyLocations();
    if (track.getTrimStart() > 0 || track.getTrimFinish() > 0) {
      List<CCTrackLocation> filtered = new ArrayList<>();
      for (CCTrackLocation location : locations) {
        // With trimmedStart 100 and trimmedFinish 200, locations at 100 and 200 are kept and one
        // at 201 is dropped.
        if (location.getTimestamp() >= track.getTrimmedStart() && location.getTimestamp() <= track.getTrimmedFinish()) {
          filtered.add(location);
        }
      }
      locations = filtered;
    }
    return locations;
  }

  /**
   * The entry name joins "Photos" and the image name with File.separator, which is "/" on Android
   * and matches the "Photos/" lookup used during import.
   */
  private void writePhotoEntry(File photo, CCTrackPhoto track) throws IOException {
    FileInputStream in = new FileInputStream(photo);
    ZipEntry photoEntry = new ZipEntry("Photos" + File.separator + track.getImage());
    zipStream.putNextEntry(photoEntry);
    byte[] buff = new byte[16384];
    int read;
    while ((read = in.read(buff)) > 0) {
      zipStream.write(buff, 0, read);
    }
    zipStream.closeEntry();
    in.close();
  }

  private void writeThumbnailEntry(File photo, CCTrackPhoto track) throws IOException {
    FileInputStream in = new FileInputStream(photo);
    ZipEntry thumbEntry = new ZipEntry("Thumbnails" + File.separator + track.getThumbnail());
    zipStream.putNextEntry(thumbEntry);
    byte[] buffer = new byte[16384];
    int read;
    while ((read = in.read(buffer)) > 0) {
      zipStream.write(buffer, 0, read);
    }
    zipStream.closeEntry();
    in.close();
  }

  /**
   * Scales the original the same way the importer makes thumbnails; any exception is logged, and
   * no thumbnail file is left to add.
   */
  private void createThumbnail(File newThumbLocation, File photoFile) {
    timber.log.Timber.d("Creating Thumbnail");
    Bitmap photoBitmap = BitmapUtils.loadBitmap(photoFile);
    Bitmap scaledBitmap = BitmapUtils.scaleToFit(TrackPhotoManager.getThumbnailSize(), photoBitmap);
    FileOutputStream fileOutputStream;
    try {
      fileOutputStream = new FileOutputStream(newThumbLocation);
      scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
      scaledBitmap.recycle();
    } catch (Exception e) {
      timber.log.Timber.e(e, "Could not create missing thumbnail: %s", newThumbLocation);
    }
  }

  static File tempFile(CCTrack track) {
    // Start date and tz are seconds, converted to milliseconds; the file is named from the track's
    // start time in its own offset, sanitized for use as a file name.
    return new File(CoreApplication.BACKUP_DIR + File.separator + FileUtils.sanitizeFileName(new DateTime((long)track.getStartDate() * 1000, DateTimeZone.forOffsetMillis(track.getTz() * 1000)).toString() + ".skiz".replace(" ", "")));
  }

  /**
   * Tracks with the same sanitized name map to the same path, and the constructor truncates any
   * existing file there.
   */
  static File finalFile(CCTrack track) {
    return new File(CoreApplication.SKIZ_DIR + File.separator + FileUtils.sanitizeFileName(track.getName()) + ".skiz");
  }

  public File finish() throws IOException {
    // Closing writes the zip's central directory, so the archive is only complete after this call.
    zipStream.close();
    return file;
  }
}
