/*
 * Manages photos attached to recorded tracks. It names a new camera image, turns the captured
 * picture into a stored track photo with a location and a thumbnail, and loads, counts, prunes and
 * deletes photos. A shared instance carries state between the two halves of a capture:
 * generateImageName records the timestamp and file name, and onPhotoTaken later reads both, so the
 * calls must come in that order for the same shot. Database work goes through the application's
 * data store, and files live under the images and thumbnails directories.
 */
package com.telrivik.skitracks.database;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.SkiTracksApplication;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.dataobjects.CCTrackLocation;
import com.telrivik.skitracks.dataobjects.CCTrackPhoto;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;
import com.telrivik.skitracks.recording.RecordingController;
import com.telrivik.skitracks.recording.location.LocationSourceManager;
import com.telrivik.skitracks.utils.BitmapUtils;
import com.telrivik.skitracks.utils.UnitConverter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import app.util.TimeConversionKt;
import timber.log.Timber;

public class TrackPhotoManager {

    private static TrackPhotoManager instance;

    /**
     * Capture time in milliseconds, set by generateImageName. onPhotoTaken stores it on the photo
     * in seconds.
     */
    private long timestamp;
    /**
     * Latest media-store image id recorded before the camera runs. onPhotoTaken deletes the newest
     * camera-roll image only when its id is above this value.
     */
    public int cameraImageBaseline;
    public String imageFileName;
    private PhotoListener listener;

    /**
     * Package-private so that TrackPhotoManagerInjector can assign these three collaborators from
     * outside the class.
     */
    RecordingController recordingManager;
    LocationSourceManager locationTracker;
    LocalTrackStorage syncManager;

    public TrackPhotoManager() {
        ((SkiTracksApplication) CoreApplication.getAppContext()).getAppComponent().injectCoreActivity(this);
    }

    public static synchronized TrackPhotoManager getInstance() {
        if (instance == null) {
            instance = new TrackPhotoManager();
        }
        return instance;
    }

    public static int getThumbnailSize() {
        final WindowManager windowManager = (WindowManager) CoreApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displaymetrics);
        // The padding is taken off before dividing. For example, a 1080 x 1920 screen gives (1080
        // - 24) / 4 = 264 pixels, and integer division drops any remainder.
        final int padding = 24;
        // Four thumbnails fit across the shorter side of the screen
        return (Math.min(displaymetrics.widthPixels, displaymetrics.heightPixels) - padding) / 4;
    }

    public void setListener(PhotoListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        this.listener = null;
    }

    /**
     * The ISO pattern has no milliseconds and includes the zone offset, so two calls within the
     * same second produce the same name. Colons are replaced by dashes because some file systems
     * reject them in file names.
     */
    public String generateImageName() {
        timestamp = System.currentTimeMillis();

        // Generate the file name from the current time
        final DateTime dt = new DateTime(timestamp);
        final DateTimeFormatter fmt = ISODateTimeFormat.dateTimeNoMillis().withZone(DateTimeZone.getDefault());
        imageFileName = fmt.print(dt) + ".jpg";
        imageFileName = imageFileName.replace(":", "-");

        return imageFileName;
    }

    public ArrayList<CCTrackPhoto> getPhotosForTrack(CCTrack aCcTrack) {
        return ((SkiTracksApplication) CoreApplication.getAppContext()).getDataStore().loadPhotosForTrack(aCcTrack);
    }

    /**
     * Checks only that the file exists under the images directory; the database row is not
     * consulted.
     */
    public boolean originalExists(CCTrackPhoto trackPhoto) {
        File file = new File(CoreApplication.IMAGES_DIR + File.separator + trackPhoto.getImage());
        return file.exists();
    }

    public boolean thumbnailExists(CCTrackPhoto trackPhoto) {
        File file = new File(CoreApplication.THUMBNAILS_DIR + File.separator + trackPhoto.getThumbnail());
        return file.exists();
    }

    /**
     * Despite its name, this inserts the photo through insertPhoto on the data store and returns
     * that call's result.
     */
    public int getPhotoId(CCTrackPhoto trackPhoto) {
        return ((SkiTracksApplication) CoreApplication.getAppContext()).getDataStore().insertPhoto(trackPhoto);
    }

    public void onPhotoTaken(Intent intent) {
        CCTrack track = recordingManager.getCurrentTrack();
        // The same generated name is used for the image and the thumbnail, so the original and its
        // thumbnail differ only by directory.
        CCTrackPhoto trackPhoto = new CCTrackPhoto(imageFileName, imageFileName);
        trackPhoto.setTrackID(track.getId());
        trackPhoto.setTimestamp(TimeConversionKt.toSeconds(timestamp));

        // When there is no last known location, no coordinates are set on the photo here.
        CCTrackLocation tl = locationTracker.getLastLocation();
        if (tl != null) {
            trackPhoto.setLatitude(tl.getLatitude());
            trackPhoto.setLongitude(tl.getLongitude());
            trackPhoto.setAltitude(tl.getAltitude());
        }

        // The full image the camera wrote to the generated path is tried first. The intent's data
        // extra, the small bitmap a camera capture can return, is the fallback when no file can be
        // loaded.
        Bitmap bitmap = BitmapUtils.loadBitmap(new File(CoreApplication.IMAGES_DIR + File.separator + this.imageFileName));

        if (bitmap == null && intent != null) {
            bitmap = (Bitmap) intent.getExtras().get("data");
        } else if (intent == null && bitmap == null) {
            Timber.w("Can't find image from file or from intent data. Location of file: %s",
                    CoreApplication.IMAGES_DIR + File.separator + this.imageFileName + ".jpg");
        }

        // Save photo
        syncManager.saveTrackPhoto(track, trackPhoto);

        // The photo record is saved above even when no bitmap was found; only the thumbnail
        // depends on one. An existing thumbnail file is left as it is.
        if (bitmap != null && !thumbnailExists(trackPhoto)) {
            Timber.d("Creating Thumbnail");
            saveThumbnail(bitmap, this.imageFileName);
        }

        Timber.d("Track Photo ImageString: %s ThumbnailString: %s", trackPhoto.getImage(), trackPhoto.getThumbnail());

        // Delete from camera roll
        int latestImageId = UnitConverter.getLatestImageId();
        // An id above the baseline captured before the camera ran means a new image appeared in
        // the media store, and that image is removed by its id. The id must also be positive.
        if (latestImageId > cameraImageBaseline && latestImageId > 0) {
            Timber.d("Deleting Image from Camera Roll");
            CoreApplication.getAppContext().getContentResolver()
                    .delete(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            "_id=?",
                            new String[] {Long.toString(latestImageId)}
                    );
        }

        // The listener is notified last, after the record, the thumbnail and the camera-roll steps
        // have run.
        if (listener != null) {
            listener.onPhotoAdded();
        }
    }

    /**
     * Scales the bitmap to the screen-derived thumbnail size and writes it as a JPEG at quality
     * 100 under the thumbnails directory, using the given name. A write failure is only logged.
     * The scaled bitmap is returned in either case, so callers can still display it.
     */
    public static Bitmap saveThumbnail(Bitmap bitmap, String filename) {
        // Create and save thumbnail for photo
        int size = getThumbnailSize();
        Bitmap thumbnail = BitmapUtils.scaleToFit(size, bitmap);
        try {
            File thumbnailImage = new File(CoreApplication.THUMBNAILS_DIR + File.separator + filename);
            FileOutputStream fos = new FileOutputStream(thumbnailImage);
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (Exception e) {
            Timber.e(e, "Could not create thumbnail from bitmap: %s", filename);
        }
        return thumbnail;
    }

    /**
     * Returns null after logging a warning when the file is missing or cannot be decoded.
     */
    public Bitmap loadImage(String filename) {
        Bitmap bitmap = BitmapFactory.decodeFile(CoreApplication.IMAGES_DIR + File.separator + filename);
        if (bitmap == null) {
            Timber.w("An image does not exist at path: %s", CoreApplication.IMAGES_DIR + File.separator + filename);
        }
        return bitmap;
    }

    /**
     * Edits the given list in place. Each photo whose original file is gone is deleted from the
     * store and from disk, then removed through the iterator. Removing through the iterator avoids
     * the ConcurrentModificationException that removing from the list directly during iteration
     * would raise.
     */
    public void removeMissingPhotos(List<CCTrackPhoto> photos) {
        ListIterator<CCTrackPhoto> iter = photos.listIterator();
        while (iter.hasNext()) {
            final CCTrackPhoto photo = iter.next();
            if (!getInstance().originalExists(photo)) {
                Timber.e("Missing original photo: %d %s", photo.getId(), photo.getImage());
                getInstance().deletePhoto(photo);
                iter.remove();
            }
        }
    }

    /**
     * Removes the data-store row first, then the original and thumbnail files when their names are
     * set. The results of File.delete are ignored, so a file that is already gone does not stop
     * the method.
     */
    public void deletePhoto(CCTrackPhoto photo) {
        Timber.i("Deleting Track Photo: %d", photo.getId());
        ((SkiTracksApplication) CoreApplication.getAppContext()).getDataStore().deletePhoto(photo);
        String originalImage = photo.getImage();
        if (originalImage != null) {
            new File(CoreApplication.IMAGES_DIR + File.separator + originalImage).delete();
        }
        String thumbnailImage = photo.getThumbnail();
        if (thumbnailImage != null) {
            new File(CoreApplication.THUMBNAILS_DIR + File.separator + thumbnailImage).delete();
        }
    }

    public int countPhotos(CCTrack ccTrack) {
        return ((SkiTracksApplication) CoreApplication.getAppContext()).getDataStore().countPhotos(ccTrack);
    }

    /**
     * Called by onPhotoTaken once a capture has been fully processed. Registered through
     * setListener and removed through clearListener.
     */
    public interface PhotoListener {
        void onPhotoAdded();
    }
}
