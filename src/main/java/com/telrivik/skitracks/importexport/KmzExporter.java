/*
 * Builds a KMZ archive for one track when subscribed. It fills track metrics into a project KML
 * template, cuts that template at three marker comments, and streams the pieces into a single
 * doc.kml zip entry, interleaved with tour points, photo placemarks and the track's coordinate
 * placemark. The track's photos are then added as scaled JPEG entries under a per-export folder
 * that the placemarks point to. The work runs synchronously on the subscribing thread; the
 * observer gets the file and completion, or an IOException through onError.
 */
package com.telrivik.skitracks.importexport;

import android.graphics.Bitmap;
import android.os.Build;

import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.dataobjects.CCTrackLocation;
import com.telrivik.skitracks.dataobjects.CCTrackPhoto;
import com.telrivik.skitracks.database.TrackPhotoManager;
import com.telrivik.skitracks.utils.BitmapUtils;
import com.telrivik.skitracks.utils.FileUtils;
import com.telrivik.skitracks.utils.GeoUtils;
import com.telrivik.skitracks.utils.KmlExporter;
import com.telrivik.skitracks.utils.UnitConverter;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposables;

import timber.log.Timber;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Source that processes a track and saves it as a .KMZ file
 */
public class KmzExporter extends Observable<File> {

    /**
     * Read only inside subscribeActual, so each new subscription exports the same track again to
     * the same path.
     */
    private CCTrack track;

    public KmzExporter(CCTrack track) {
        this.track = track;
    }

    /**
     * Static Factory method for creating an instance of this class
     *
     * @param track - Track to gather the points to add to the .kmz file
     * @return - Source for doing the work
     */
    static public Observable<File> create(CCTrack track) {
        return new KmzExporter(track);
    }

    /**
     * onSubscribe receives an empty Disposable, so disposing does not stop an export already in
     * progress.
     */
    @Override
    protected void subscribeActual(Observer<? super File> observer) {
        observer.onSubscribe(Disposables.empty());
        Timber.d("Creating KMZ String for Track:" + track.getName());
        String filename = track.getName() + ".kmz";
        // The file name is sanitized here; the track name is XML-escaped where it goes into the
        // KML text.
        String path = CoreApplication.KMZ_DIR + File.separator + FileUtils.sanitizeFileName(filename);

        String templateKML = KmlExporter.loadTrackPlacemarkKml();
        String projectKML = KmlExporter.loadProjectKml();

        double speedmps = track.getTrackMetrics().getMaxSpeed();

        // Locale.US fixes '.' as the decimal separator whatever the device locale, so the KML text
        // does not vary between devices.
        String maxSpeedDisplay = String.format(Locale.US, "%.2f km/h / %.2f mph", UnitConverter.msToKmh(speedmps), UnitConverter.metersPerSecondToMph(speedmps));
        String descentDistanceDisplay = String.format(Locale.US, "%.2f km / %.2f miles", UnitConverter.metersToKilometers(track.getTrackMetrics().getDistanceDescended()), UnitConverter.metersToMiles(track.getTrackMetrics().getDistanceDescended()));
        String descentVeriticalDisplay = String.format(Locale.US, "%.0f m / %.0f ft", track.getTrackMetrics().getVerticalLoss(), UnitConverter.metersToFeet(track.getTrackMetrics().getVerticalLoss()));
        String descentSteepnessDisplay = String.format(Locale.US, "%.0f", track.getTrackMetrics().getMaxDescentSteepness()) + (char) 0x00B0;

        // Only the track name is XML-escaped; the metric strings are built from numbers and fixed
        // text.
        projectKML = projectKML.replace("$[trackname]", TrackXmlEncoder.escapeXml(track.getName()))
                .replace("$[maxspeed]", maxSpeedDisplay)
                .replace("$[distance]", descentDistanceDisplay)
                .replace("$[vertical]", descentVeriticalDisplay)
                .replace("$[descentsteepness]", descentSteepnessDisplay)
                .replace("<!-- INSSET_TRACK_NAME -->", TrackXmlEncoder.escapeXml(track.getName()));

        // The template must contain the tour, photo and tracks markers in that order for the
        // slices below to line up.
        int gxTourIndex = projectKML.indexOf("<!-- INSERT_GXTOUR_HERE -->");
        // Ending at gxTourIndex - 1 also drops the one character just before the marker.
        String header = projectKML.substring(0, gxTourIndex - 1);
        int photoStyleIndex = projectKML.indexOf("<!-- INSERT_PHOTO_PLACEMARKS_HERE -->");
        // 27 is the length of "<!-- INSERT_GXTOUR_HERE -->", so this slice starts right after that
        // marker and ends just before the photo marker; it holds the text that follows the tour,
        // not the tour itself.
        String gxTour = projectKML.substring(gxTourIndex + 27, photoStyleIndex - 1);
        int placemarkIndex = projectKML.indexOf("<!-- INSERT_TRACKS_HERE -->");
        // 37 is the length of "<!-- INSERT_PHOTO_PLACEMARKS_HERE -->"; this slice is the text
        // between that marker and the tracks marker, written after the photo placemarks.
        String photoStyles = projectKML.substring(photoStyleIndex + 37, placemarkIndex - 1);
        // 27 is also the length of "<!-- INSERT_TRACKS_HERE -->"; everything after it closes the
        // document.
        String footer = projectKML.substring(placemarkIndex + 27);

        List<CCTrackLocation> trackPoints = track.getLocations();

        //now we can output the .kmz file
        try {
            FileOutputStream kmz_fos = new FileOutputStream(new File(path));
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(kmz_fos));
            // Strings are collected here and flushed in three batches, each encoded as UTF-8 into
            // the open doc.kml entry.
            ArrayList<String> itemsToWrite = new ArrayList<>();

            //write out the doc.kml
            //header
            ZipEntry entry = new ZipEntry("doc.kml");
            zos.putNextEntry(entry);
            itemsToWrite.add(header);

            //tour
            itemsToWrite.addAll(KmlExporter.buildTourKml(trackPoints));
            for (String item : itemsToWrite) {
                zos.write(item.getBytes("UTF-8"));
            }
            itemsToWrite.clear();

            //photo placemarks
            itemsToWrite.add(gxTour);
            boolean extractedPhotos = false;
            ArrayList<CCTrackPhoto> photos = TrackPhotoManager.getInstance().getPhotosForTrack(track);
            // The list is passed through removeMissingPhotos before numbering, so IDs and counts
            // cover only what remains.
            TrackPhotoManager.getInstance().removeMissingPhotos(photos);
            int progress;
            CCTrackLocation lastLocation = null;
            String imgDirectory = null;
            if (photos.size() > 0) {
                extractedPhotos = true;
                progress = 15 / photos.size();
                // Per-export image folder built from maker, model and the current epoch second;
                // both each placemark's [photoPath] and each image entry use it.
                imgDirectory = FileUtils.sanitizeFileName(Build.MANUFACTURER + Build.MODEL + (System.currentTimeMillis() / 1000));

                String photoTemplateKML = KmlExporter.loadPhotoPlacemarkKml();
                int pos = 1;
                int maxPos = photos.size();
                for (CCTrackPhoto photo : photos) {
                    String photoPLacemark = new String(photoTemplateKML)
                            .replace("[photoID]", String.valueOf(pos))
                            .replace("[photoFilename]", photo.getImage());
                    photoPLacemark = photoPLacemark.replace("[photoPath]", String.format("%s/%s", imgDirectory, photo.getImage()))
                            .replace("[previousPhotoID]", pos > 1 ? String.valueOf(pos - 1) : String.valueOf(maxPos))
                            .replace("[nextPhotoID]", pos < maxPos ? String.valueOf(pos + 1) : String.valueOf(1))
                            .replace("[photoLatitudeDisplay]", GeoUtils.formatLatitude(CoreApplication.getAppContext().getResources(), photo.getLatitude()))
                            .replace("[photoLongitudeDisplay]", GeoUtils.formatLongitude(CoreApplication.getAppContext().getResources(), photo.getLongitude()))
                            .replace("[photoElevation]", String.format(Locale.US, "%.0f m / %.0f ft", photo.getAltitude(), UnitConverter.metersToFeet(photo.getAltitude())));

                    // A bare location holding only the photo's latitude and longitude lets the
                    // shared coordinate formatter be reused.
                    CCTrackLocation photoLocation = new CCTrackLocation();
                    photoLocation.setLatitude(photo.getLatitude());
                    photoLocation.setLongitude(photo.getLongitude());
                    itemsToWrite.add(photoPLacemark.replace("[coordinates]", KmlExporter.formatCoordinate(photoLocation)));
                    pos++;
                }
            }


            for (String item : itemsToWrite) {
                zos.write(item.getBytes("UTF-8"));
            }
            itemsToWrite.clear();

            //placemarkers
            itemsToWrite.add(photoStyles);
            if (trackPoints.size() > 0) {
                // lastLocation serves as the start point here, the first recorded location.
                lastLocation = trackPoints.get(0);
            }
            CCTrackLocation endLocation = null;
            if (trackPoints.size() > 0) {
                endLocation = trackPoints.get(trackPoints.size() - 1);
            }
            String templateWithSubs = templateKML.replace("[trackname]", TrackXmlEncoder.escapeXml(track.getName()))
                    .replace("[maxspeed]", maxSpeedDisplay)
                    .replace("[descentdistance]", descentDistanceDisplay)
                    .replace("[descentvertical]", descentVeriticalDisplay)
                    .replace("[descentsteepness]", descentSteepnessDisplay);
            templateWithSubs = templateWithSubs.replace("[startTrackCoordinates]", KmlExporter.formatCoordinate(lastLocation))
                    .replace("[finishTrackCoordinates]", KmlExporter.formatCoordinate(endLocation));
            // 13 is the length of "[coordinates]"; the template is split there so the point list
            // streams between its two halves, and the character before the placeholder is dropped.
            int placemarkCoordIndex = templateWithSubs.indexOf("[coordinates]");
            String placemarkHeader = templateWithSubs.substring(0, placemarkCoordIndex - 1);
            String placemarkFooter = templateWithSubs.substring(placemarkCoordIndex + 13);

            itemsToWrite.add(placemarkHeader);
            //coordinates
            itemsToWrite.addAll(KmlExporter.buildPlacemarkCoordinates(trackPoints));
            //footer
            itemsToWrite.add(placemarkFooter);
            // The project footer follows the track placemark and completes doc.kml before the
            // entry is closed.
            itemsToWrite.add(footer);

            for (String item : itemsToWrite) {
                zos.write(item.getBytes("UTF-8"));
            }
            itemsToWrite.clear();

            // doc.kml must be closed before image entries start, since a zip stream writes one
            // entry at a time.
            zos.closeEntry();

            if (extractedPhotos) {
                progress = 30 / photos.size();
                for (CCTrackPhoto photo : photos) {
                    // Images are reloaded from the images folder through loadScaledBitmap with
                    // 480; a photo that fails to load gets no entry.
                    Bitmap image = BitmapUtils.loadScaledBitmap(new File(CoreApplication.IMAGES_DIR + File.separator + photo.getImage()), 480);
                    if (image != null) {
                        entry = new ZipEntry(imgDirectory + File.separator + photo.getImage());
                        zos.putNextEntry(entry);
                        // The bitmap is compressed as JPEG at quality 95 directly into the zip
                        // stream, inside the current entry.
                        image.compress(Bitmap.CompressFormat.JPEG, 95, zos);
                        zos.closeEntry();
                    }
                }
            }

            // Closing the zip stream writes the archive's central directory and closes the
            // underlying streams, so the later kmz_fos.close() has nothing left to flush.
            zos.close();

            kmz_fos.close();
        } catch (IOException e) {
            // On any IOException the observer gets onError and neither onNext nor onComplete; a
            // partly written file can remain at the path.
            observer.onError(e);
            return;
        }
        // Success emits exactly one File for the path, then completes.
        observer.onNext(new File(path));
        observer.onComplete();
    }
}
