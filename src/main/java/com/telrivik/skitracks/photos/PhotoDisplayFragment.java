/*
 * Shows a track's photos full screen in a swipeable pager, lets single taps show or hide the
 * parent activity's controls, and can copy the current photo into the device gallery or give the
 * activity an email intent that carries it. newInstance stores the photo list and the photo to
 * open on, and builds the PhotoPagerAdapter over that same list before any view exists.
 * onCreateView then connects the pager to the adapter and routes the pager's touches through a
 * GestureDetector back into this fragment. The parent activity must implement
 * PhotoDisplayListener, which onAttach checks. exportToGallery and emailPhoto both read
 * trackSource, which newInstance leaves unset and which is assigned from outside by field, as
 * PhotoDisplayFragmentInjector does.
 */
package com.telrivik.skitracks.photos;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.SkiTracksApplication;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.dataobjects.CCTrackPhoto;
import com.telrivik.skitracks.importexport.TrackFileProvider;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;
import com.telrivik.skitracks.utils.AppPreferences;
import com.telrivik.skitracks.utils.FileUtils;
import com.telrivik.skitracks.utils.GeoUtils;
import com.telrivik.skitracks.utils.UnitConverter;

import timber.log.Timber;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class PhotoDisplayFragment extends Fragment implements View.OnTouchListener, GestureDetector.OnGestureListener {

    // Interface for parent activity to implement to pass data to us
    public interface PhotoDisplayListener {
        /**
         * Lets the activity launch the share intent that emailPhoto builds.
         */
        void sendIntent(Intent intent);

        /**
         * Called on a single tap while controls are shown, and from onPause.
         */
        void hideControls();

        /**
         * Called on a single tap while controls are hidden.
         */
        void showControls();

    }

    /**
     * The object built in onCreate is used as this type, and onDisplayed receives the fragment
     * instance.
     */
    interface PhotoDisplayCallback {
        void onDisplayed(PhotoDisplayFragment fragment);
    }

    private PhotoDisplayListener listener; // Points to our parent activity that implements the display callback.

    // Gesture detector to detect swipes, etc.
    private GestureDetector gestureDetector;

    /**
     * The same list object is handed to pagerAdapter in newInstance, so both read one list.
     */
    public ArrayList<CCTrackPhoto> photos;
    public ViewPager pager;
    public PhotoPagerAdapter pagerAdapter;

    /**
     * Page to open on; when null the pager keeps its default first page.
     */
    private CCTrackPhoto photo;

    /**
     * Mirrors what the listener was last told, so taps alternate between showing and hiding, and
     * onPause hides only when needed.
     */
    private boolean controlsVisible = false;

    /**
     * Package-visible so the injector can assign it; supplies the track whose time zone offset
     * dates each photo.
     */
    LocalTrackStorage trackSource;

    /**
     * PhotoDisplayFragment call to create new instance of class
     *
     * @param photos The photos for the gallery
     * @return The new instance of the class
     */
    public static PhotoDisplayFragment newInstance(ArrayList<CCTrackPhoto> photos, CCTrackPhoto photo) {
        // State is set directly on fields rather than through an arguments bundle.
        PhotoDisplayFragment fragment = new PhotoDisplayFragment();
        fragment.photos = photos;
        // Built here with the application context, so the adapter exists before onCreateView
        // attaches it to the pager.
        fragment.pagerAdapter = new PhotoPagerAdapter(CoreApplication.getAppContext(), fragment.photos);
        fragment.photo = photo;

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails early with a clearer message when the activity does not implement the
            // listener.
            listener = (PhotoDisplayListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement" +
                    "PhotoDisplayListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        PhotoDisplayComponent.Builder builder = PhotoDisplayComponent.builder();

        // TODO: Why can't we get the app component another way?
        builder.appComponent(((SkiTracksApplication) CoreApplication.getAppContext()).getComponent());

        // The built component is used as a PhotoDisplayCallback, and onDisplayed is given this
        // fragment before any view is created.
        PhotoDisplayCallback photoDisplayCallback = builder.build();
        photoDisplayCallback.onDisplayed(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_photo_display, container, false);

        gestureDetector = new GestureDetector(this);

        pager = view.findViewById(R.id.trackPhotoPager);
        // Keeps one page on each side of the current page built, so a neighbouring photo is
        // already loaded when the user swipes.
        pager.setOffscreenPageLimit(1);
        pager.setAdapter(pagerAdapter);
        // Pager touches go to onTouch and then to the gesture detector, which is how onSingleTapUp
        // sees taps.
        pager.setOnTouchListener(this);

        if (photo != null) {
            // indexOf matches by equals; the pager shows that photo once it is attached.
            pager.setCurrentItem(photos.indexOf(photo));
        }

        return view;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onPause() {

        super.onPause();

        // Hides the controls when leaving the screen so the flag and the activity agree again on
        // return.
        if (controlsVisible) {
            listener.hideControls();
            controlsVisible = false;
        }
    }

    @Override
    public void onResume() {

        super.onResume();
    }


    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Timber.i("SINGLE TAP");

        if (controlsVisible) {
            listener.hideControls();
            controlsVisible = false;
        } else {
            listener.showControls();
            controlsVisible = true;
        }

        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Because onDown returns false the detector reports most events as unhandled, so the
        // ViewPager still receives them and swiping keeps working.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    /**
     * Export the image to the phones gallery directory
     */
    public void exportToGallery() {
        // Copies the current page's image file into the gallery directory and registers it with
        // the media store, using the photo's local creation time as its name.
        Timber.i("Exporting Image to Gallery Directory");

        // Copy to a gallery-accessible photo directory
        CCTrackPhoto photo = pagerAdapter.photos.get(pager.getCurrentItem());
        // The track's tz is in seconds and is converted to a millisecond offset; for example 3600
        // gives 3,600,000 ms, which is +01:00.
        CCTrack track = trackSource.getPhotoTrack(photo);
        DateTime date = new DateTime(photo.getCreatedAt(), DateTimeZone.forOffsetMillis((int)(track.getTz() * 1000)));

        // DateTime.toString gives the ISO 8601 form with that offset, and the string is reused as
        // the display name.
        String strDate = date.toString();
        // The file name comes from the local date-time string with spaces removed and colons made
        // dashes (not allowed on some filesystems), so two photos with the same timestamp and
        // offset map to the same gallery file.
        String file = strDate.replace(" ", "").replace(":", "-") + ".jpg";

        String imagePath = CoreApplication.IMAGES_DIR + File.separator + photo.getImage();
        String newImagePath = CoreApplication.GALLERY_DIR + File.separator + file;

        try {
            // A failed copy is only logged, and the media store entry is still created below.
            FileUtils.copyFile(new File(imagePath), new File(newImagePath));
        } catch (IOException e1) {
            Timber.e(e1, "Copy file to gallery");
        }

        // Stays 0 degrees when the EXIF data cannot be read.
        int orientation = 0;

        try {
            ExifInterface exif = new ExifInterface(new File(imagePath).getAbsolutePath());
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            // UnitConverter turns the EXIF orientation code into the degrees stored in the media
            // store's ORIENTATION column.
            orientation = UnitConverter.orientationToDegrees(exifOrientation);
        } catch (IOException e) {
            Timber.e(e, "Could not get exif data");
        }

        final ContentResolver cr = CoreApplication.getAppContext().getContentResolver();

        ContentValues values = new ContentValues();
        CCTrack trk = new CCTrack();
        trk.setId(photo.getTrackID());

        values.put(MediaStore.Images.Media.TITLE, file);
        // Display name is the full date string, while the title is the file name.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, strDate);
        // The photo's timestamp is in seconds; the media store wants milliseconds.
        values.put(MediaStore.Images.Media.DATE_TAKEN, (long) (photo.getTimestamp() * 1000));
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.ORIENTATION, orientation);
        // Coordinates are stored as they are, including 0 when the photo has no location.
        values.put(MediaStore.Images.Media.LATITUDE, photo.getLatitude());
        values.put(MediaStore.Images.Media.LONGITUDE, photo.getLongitude());

        // Path of the copied file in the gallery directory (from Android 10 the media store
        // refuses a given path)
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.DATA, CoreApplication.GALLERY_DIR + File.separator + file );
        }

        // Insert returns the new entry's URI, or null, in which case nothing is written below.
        Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        // From Android 10 the photo's bytes are written into the new media store entry
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && uri != null) {
            try (InputStream in = new FileInputStream(imagePath);
                 OutputStream out = cr.openOutputStream(uri)) {
                // Copies in 8 KB chunks until read returns -1; try-with-resources closes both
                // streams even when a write fails.
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                Timber.e(e, "Write photo to gallery");
            }
        }

        // Shown after every call, because the errors above are only logged.
        Toast.makeText(getActivity(), R.string.photo_saved_gallery, Toast.LENGTH_SHORT).show();
    }

    /**
     * Creates an sharing intent to send an email with the attached photo
     */
    public void emailPhoto() {

        CCTrackPhoto photo = pagerAdapter.photos.get(pager.getCurrentItem());

        // Stays null if the package lookup fails.
        PackageInfo pInfo = null;
        try {
            pInfo = CoreApplication.getAppContext().getPackageManager().getPackageInfo(
                    CoreApplication.getAppContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e, "Could not get info for package");
        }

        CCTrack track = trackSource.getPhotoTrack(photo);
        // Same offset conversion as in exportToGallery, so the subject matches the gallery display
        // name.
        DateTime date = new DateTime(photo.getCreatedAt(), DateTimeZone.forOffsetMillis((int)(track.getTz() * 1000)));

        String strDate = date.toString();

        // Get our shared prefs
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getAppContext());

        // Altitude is in meters; "%.0f" rounds it to a whole number, for example 1234.6 m becomes
        // "1235" followed by the unit string.
        double altitude = photo.getAltitude();
        String altitudeFormatted;
        if (AppPreferences.isMetricUnits()) {
            altitudeFormatted = String.format("%.0f%s", altitude, getActivity().getResources().getString(R.string.m));
        } else {
            // In imperial mode the value is converted to feet before formatting.
            altitude = UnitConverter.metersToFeet(altitude);
            altitudeFormatted = String.format("%.0f%s", altitude, getActivity().getResources().getString(R.string.ft));
        }

        Resources res = getActivity().getResources();
        String notAvailableLocation = res.getString(R.string.not_applicable_abbreviated);
        String locationDetails;
        // lat, long, alt
        if (photo.getLatitude() == 0 && photo.getLongitude() == 0 && photo.getAltitude() == 0) {
            locationDetails = String.format(res.getString(R.string.location_details_format),
                    notAvailableLocation, notAvailableLocation, notAvailableLocation);
        } else {
            locationDetails = String.format(res.getString(R.string.location_details_format),
                    GeoUtils.formatLatitude(CoreApplication.getAppContext().getResources(), photo.getLatitude()),
                    GeoUtils.formatLongitude(CoreApplication.getAppContext().getResources(), photo.getLongitude()),
                    altitudeFormatted
            );
        }

        // Fills the email body format with the version name, device brand, device model and
        // location details, in that order.
        String message = String.format(res.getString(R.string.photo_email_format),
                pInfo.versionName,
                android.os.Build.BRAND,
                android.os.Build.MODEL,
                locationDetails);

        try {

            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType("image/jpeg");
            // The recipient comes from the default_email_preference setting, and is an empty
            // string when that is unset.
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { pref.getString("default_email_preference", "") });
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, strDate);
            // Attaches the original image through TrackFileProvider as a content URI, so the
            // receiving app can read a file in the app's images directory.
            intent.putExtra(android.content.Intent.EXTRA_STREAM, TrackFileProvider.getUriForFile(getActivity(), new File(CoreApplication.IMAGES_DIR + File.separator + photo.getImage())));
            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);

            listener.sendIntent(intent);

        } catch (Throwable t) {

            // Any failure while building or sending the intent is logged and reported to the user
            // with a toast instead of being thrown.
            Timber.e(t, "Could not email photo");

            Toast.makeText(getActivity(), res.getString(R.string.retry_report_issue), Toast.LENGTH_LONG).show();
        }
    }
}
