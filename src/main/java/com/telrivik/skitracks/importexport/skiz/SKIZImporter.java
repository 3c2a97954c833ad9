/*
 * Imports a SKIZ archive into local storage, or reads it without storing anything. The archive is
 * a zip that must hold Track.xml and may hold Nodes.csv, Segment.csv, Photos.csv and image files
 * under Photos/. importTrack drives the import: it parses the track, stores it and its metrics,
 * and attaches sections and locations to a fresh segment. It then corrects the finish time,
 * reprocesses incomplete data and finally extracts photos and thumbnails. currentTrack is shared
 * state that each later step reads and may replace. importTrack and readTrack both close the zip
 * when they succeed, so one instance serves one read.
 */
package com.telrivik.skitracks.importexport.skiz;

import android.graphics.Bitmap;

import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.analysis.TrackReprocessor;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.dataobjects.CCTrackLocation;
import com.telrivik.skitracks.dataobjects.CCTrackMetrics;
import com.telrivik.skitracks.dataobjects.CCTrackPhoto;
import com.telrivik.skitracks.dataobjects.CCTrackSection;
import com.telrivik.skitracks.dataobjects.CCTrackSegment;
import com.telrivik.skitracks.database.TrackPhotoManager;
import com.telrivik.skitracks.importexport.TrackCsv;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;
import com.telrivik.skitracks.utils.BitmapUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.xmlpull.v1.XmlPullParserException;

public class SKIZImporter {

    /**
     * Opened by the constructor and closed at the end of importTrack or readTrack; entries cannot
     * be read after that.
     */
    private ZipFile zipFile;
    private LocalTrackStorage syncService;
    /**
     * Set first by importTrack; adjustEndTime, importPhotos and uniqueFileName read it, and
     * modifyTrack may swap in the object returned by the reprocessor.
     */
    private CCTrack currentTrack;
    private TrackReprocessor trackModifier;

    /**
     * Opening the zip here means an unreadable or non-zip file fails with IOException before
     * anything is stored.
     */
    SKIZImporter(File file, LocalTrackStorage syncService, TrackReprocessor trackModifier) throws IOException {
        this.zipFile = new ZipFile(file);
        this.syncService = syncService;
        this.trackModifier = trackModifier;
    }

    /**
     * Reads the last element, so it needs at least one location; importTrack only calls it after a
     * non-empty Nodes.csv.
     */
    private void adjustEndTime() {
        CCTrackLocation lastLocation = currentTrack.getTrackSegment().getLocations().get(currentTrack.getTrackSegment().getLocations().size() - 1);
        // Clamp the finish time to the last location if it is not after the start or lies more than an hour past it
        if (currentTrack.getFinishDate() <= currentTrack.getStartDate() || currentTrack.getFinishDate() - lastLocation.getTimestamp() > 3600.0) {
            currentTrack.setFinishDate(lastLocation.getTimestamp());
            // The modified time is cleared and the corrected track is saved over the stored copy.
            // Example: start 1000 s and finish 9000 s with the last
            // fix at 4000 s gives a 5000 s gap, over 3600, so finish becomes 4000.
            currentTrack.setModifiedAtUtc(null);
            syncService.updateTrack(currentTrack);
        }
    }

    /**
     * A missing Nodes.csv gives an empty list rather than an error, and importTrack then skips
     * end-time correction and reprocessing.
     */
    private List<CCTrackLocation> readLocations() throws IOException {
        List<CCTrackLocation> locations = new ArrayList<>();
        final ZipEntry nodes = zipFile.getEntry("Nodes.csv");
        if (nodes == null) {
            return locations;
        }
        return TrackCsv.readLocationsCsv(zipFile.getInputStream(nodes));
    }

    /**
     * A missing Photos.csv gives an empty list, so importPhotos does nothing.
     */
    private List<CCTrackPhoto> readPhotos() throws IOException {
        List<CCTrackPhoto> photos = new ArrayList<>();
        final ZipEntry photosFile = zipFile.getEntry("Photos.csv");
        if (photosFile == null) {
            return photos;
        }
        return TrackCsv.readPhotosCsv(zipFile.getInputStream(photosFile));
    }

    /**
     * A missing Segment.csv gives an empty section list, which later makes adjustIfIncomplete
     * force a reprocess when the metrics are not all zero.
     */
    private List<CCTrackSection> readSections() throws IOException, SKIZImportException {
        List<CCTrackSection> sections = new ArrayList<>();
        ZipEntry segment = zipFile.getEntry("Segment.csv");
        if (segment == null) {
            return sections;
        }
        return TrackCsv.readSegmentsCsv(zipFile.getInputStream(segment));
    }

    /**
     * Track.xml is the only required entry; without it the import stops with SKIZImportException
     * before anything is stored.
     */
    private CCTrack readTrackXml() throws IOException, XmlPullParserException, SKIZImportException {
        final ZipEntry trackXML = zipFile.getEntry("Track.xml");
        if (trackXML == null) {
            throw new SKIZImportException("SKIZ file does not contain a Track.xml file");
        }
        return SkizTrackUtils.readTrack(zipFile.getInputStream(trackXML));
    }

    /**
     * Photos listed in Photos.csv but with no matching image under Photos/ are removed from the
     * list. Each remaining photo is extracted under a unique name, given a same-named thumbnail,
     * linked to the stored track id and saved.
     */
    private void importPhotos() throws IOException {
        List<CCTrackPhoto> photos = readPhotos();
        if (photos.size() > 0) {
            Iterator<CCTrackPhoto> iterator = photos.iterator();
            while (iterator.hasNext()) {
                CCTrackPhoto photo = iterator.next();
                final ZipEntry photoOriginal = zipFile.getEntry("Photos/" + photo.getImage());
                if (photoOriginal == null) {
                    iterator.remove();
                    continue;
                }
                // Renaming before extraction stops an existing file in IMAGES_DIR from being
                // overwritten.
                photo.setImage(uniqueFileName(photo));
                File photoOutput = new File(CoreApplication.IMAGES_DIR + File.separator + photo.getImage());
                extractEntry(photoOriginal, photoOutput);
                // load photo for thumbnail
                Bitmap photoBitmap = loadScaledBitmap(photoOutput);
                photo.setThumbnail(photo.getImage());
                // write out thumbnail
                File thumbOutput = new File(CoreApplication.THUMBNAILS_DIR + File.separator + photo.getThumbnail());
                saveBitmap(photoBitmap, thumbOutput);
                // Uses the id assigned by syncService.importTrack, which has already run by the
                // time importTrack reaches importPhotos.
                photo.setTrackID(currentTrack.getId());
                syncService.saveTrackPhotoData(photo);
            }
        }
    }

    /**
     * All-zero metrics lead to a normal reprocess. Metrics with data but no sections lead to a
     * forced one (forceModify true). A track that has both metrics and sections is left unchanged.
     */
    private void adjustIfIncomplete() {
        if (SkizTrackUtils.isEmptyMetrics(currentTrack.getTrackMetrics())) {
            modifyTrack(false);
        } else if (currentTrack.getTrackSegment().getSections().size() == 0) {
            modifyTrack(true);
        }
    }

    /**
     * syncService.importTrack must run before the metrics get their track id and before photos are
     * saved, because both need the stored id.
     */
    public CCTrack importTrack() throws SKIZImportException, XmlPullParserException, IOException {
        currentTrack = readTrackXml();
        // readTrackXml clears the modified time, so it is set here; the parse id is cleared and
        // the sync version reset to 1 before the track is stored.
        currentTrack.setModifiedAt(DateTime.now());
        currentTrack.setParseId(null);
        currentTrack.setSyncVersion(1);

        syncService.importTrack(currentTrack);

        currentTrack.getTrackMetrics().setTrackId(currentTrack.getId());
        CCTrackMetrics metrics = currentTrack.getTrackMetrics();
        syncService.createTrackMetrics(metrics);
        currentTrack.setTrackMetrics(metrics);

        // Replaces the segment parsed from Track.xml with an empty one. Its index is the count of
        // segments already stored for this track, and each section read below is tagged with that
        // index.
        currentTrack.setTrackSegment(new CCTrackSegment());
        currentTrack.getTrackSegment().setIndex(syncService.getTrackSegmentCount(currentTrack));

        List<CCTrackSection> sections = readSections();
        for (CCTrackSection section : sections) {
            section.setSegmentId(currentTrack.getTrackSegment().getIndex());
        }
        syncService.saveTrackSections(sections);

        currentTrack.getTrackSegment().setSections(sections);

        List<CCTrackLocation> locations = readLocations();
        // With no locations, end-time correction and reprocessing are skipped, even when the
        // metrics are all zero.
        if (locations.size() > 0) {
            syncService.saveTrackLocations(locations, currentTrack.getTrackSegment());
            currentTrack.getTrackSegment().setLocations(locations);
            adjustEndTime();
            adjustIfIncomplete();
        }

        // Photos are imported whether or not any locations were found.
        importPhotos();
        zipFile.close();
        return currentTrack;
    }

    /**
     * Reads the track with its locations and sections without storing anything; used by
     * SkizTrackImporter.
     */
    CCTrack readTrack() throws IOException, XmlPullParserException, SKIZImportException {
        // Unlike importTrack, this keeps the segment parsed from Track.xml and only fills in its
        // locations and sections.
        CCTrack track = readTrackXml();
        track.getTrackSegment().setLocations(readLocations());
        track.getTrackSegment().setSections(readSections());
        zipFile.close();
        return track;
    }

    /**
     * The reprocessor may return a different object; it replaces currentTrack, so importPhotos
     * works on the reprocessed track.
     */
    private void modifyTrack(boolean forceModify) {
        TrackReprocessor trackReprocessor = this.trackModifier;
        currentTrack = trackReprocessor.reprocess(currentTrack, forceModify);
    }

    /**
     * Names that contain "image" are replaced by the photo time, printed in the track's offset
     * with colons turned into dashes. On a clash, a suffix is added and the root is rebuilt from
     * the current name each time. For example, if "park.jpg" exists it becomes "park-1.jpg", and
     * if that also exists it becomes "park-1-2.jpg".
     */
    private String uniqueFileName(CCTrackPhoto photo) {
        String basePicName = new File(photo.getImage()).getName();
        if (basePicName.contains("image")) {
            // The photo timestamp and the track tz are both treated as seconds and multiplied by
            // 1000 for Joda's milliseconds.
            final DateTime dt = new DateTime((long) (photo.getTimestamp() * 1000.0));
            final DateTimeFormatter dtf = ISODateTimeFormat.dateTimeNoMillis().withZone(DateTimeZone.forOffsetMillis((int) (1000 * currentTrack.getTz())));
            basePicName = dtf.print(dt) + ".jpg";
            basePicName = basePicName.replace(":", "-");
        }
        File photoOutput = new File(CoreApplication.IMAGES_DIR + File.separator + basePicName);
        int index = 0;
        while (photoOutput.exists()) {
            int underscore = basePicName.indexOf("_");
            String root = (underscore > -1) ? basePicName.substring(0, underscore) : basePicName.replace(".jpg", "");
            basePicName = root + "-" + ++index + ".jpg";
            photoOutput = new File(CoreApplication.IMAGES_DIR + File.separator + basePicName);
        }
        return basePicName;
    }

    private void extractEntry(ZipEntry originalEntry, File destination) throws IOException {
        InputStream source = zipFile.getInputStream(originalEntry);
        copyStream(source, destination);
    }

    /**
     * Copies in 16 KB chunks until read returns -1; the output stream is closed in finally even
     * when a read or write throws.
     */
    private void copyStream(InputStream inputStream, File outputFile) throws IOException {
        FileOutputStream stream = new FileOutputStream(outputFile);
        try {
            byte[] buffer = new byte[16384];
            while (true) {
                int read = inputStream.read(buffer);
                if (read >= 0) {
                    stream.write(buffer, 0, read);
                } else {
                    return;
                }
            }
        } finally {
            stream.close();
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 100, then recycles it, so the caller must not use the
     * bitmap afterwards.
     */
    private void saveBitmap(Bitmap scaledBitmap, File output) throws FileNotFoundException {
        FileOutputStream fileOutputStream = new FileOutputStream(output);
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
        scaledBitmap.recycle();
    }

    /**
     * Loads the full extracted image and scales it to the thumbnail size given by
     * TrackPhotoManager.
     */
    private Bitmap loadScaledBitmap(File image) {
        Bitmap photoBitmap = BitmapUtils.loadBitmap(image);
        return BitmapUtils.scaleToFit(TrackPhotoManager.getThumbnailSize(), photoBitmap);
    }

    /**
     * Signals a problem with the archive's contents, such as a missing Track.xml.
     */
    public static class SKIZImportException extends Exception {
        public SKIZImportException(String message) {
            super(message);
        }
    }
}
