/*
 * Converts metric distances and speeds to other units, formats a distance according to the metric
 * setting, maps EXIF orientation values to rotation angles, and finds the newest image id in the
 * shared image store. Every method is static and independent, and the conversion factors are class
 * fields.
 */
package com.telrivik.skitracks.utils;

import android.database.Cursor;
import android.media.ExifInterface;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.R;

import java.text.DecimalFormat;

public class UnitConverter {

    static public int getLatestImageId()
    {
        final String[] imageColumns = {MediaStore.Images.Media._ID};
        final String imageOrderBy = MediaStore.Images.Media._ID+" DESC";
        // Sorting by _ID descending puts the newest row first, so only the first row is read.
        // Returns 0 when the query gives no cursor or no rows.
        final Cursor imageCursor = CoreApplication.getAppContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, null, null, imageOrderBy);
        if (imageCursor != null && imageCursor.moveToFirst()) {
            int id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));

            imageCursor.close();

            return id;
        }
        return 0;
    }

    static final  DecimalFormat ZERO_DECIMAL               = new DecimalFormat("0");
    static final  DecimalFormat ONE_DECIMAL                = new DecimalFormat("0.0");
    static final  DecimalFormat THREE_DECIMAL              = new DecimalFormat("0.###");
    static final  DecimalFormat FOUR_DECIMAL               = new DecimalFormat("0.0000");
    static final  DecimalFormat TWO_ZERO_DECIMAL           = new DecimalFormat("00");
    /**
     * Multiplicative factors: metres to feet, metres per mile, and metres per second to km/h and
     * to mph.
     */
    static double  FEET_PER_METER               = 3.2808399;
    static double  METERS_PER_MILE              = 1609.344;
    static double  KMH_PER_MS                   = 3.6;
    static double  MPH_PER_MPS                  = 2.23693629;


    static public double metersToMiles(double meters) {
        return meters / METERS_PER_MILE;
    }

    static public double metersToKilometers(double meters) {
        return meters / 1000;
    }

    static public double metersToFeet(double meters) {
        return meters * FEET_PER_METER;
    }

    /**
     * Input is in metres per second. Example: 10 m/s gives about 22.37 mph.
     */
    static public double metersPerSecondToMph(double meters) {
        return meters * MPH_PER_MPS;
    }

    //assumes input in m/s
    static public double msToKmh(double meters) {
        return meters * KMH_PER_MS;
    }

    /**
     * Input is in metres. Example, non-metric: 100 m is 328.08 ft, printed as " (328) " followed
     * by the feet string resource. The leading space and the parentheses are part of the result.
     */
    static public String formatDistance(double distance) {
        PreferenceManager.getDefaultSharedPreferences(CoreApplication.getAppContext());
        if (!AppPreferences.isMetricUnits())
            return String.format( " (%.0f) %s", UnitConverter.metersToFeet(distance), CoreApplication.getAppContext().getString(R.string.ft));
        else
            return String.format(" (%.0f) %s", distance, CoreApplication.getAppContext().getResources().getString(R.string.m));
    }

    //converts an EXIF orientation value to degrees of rotation
    static public int orientationToDegrees (int orientation){
        // Any value other than the three rotation constants, including flips and transposes, gives
        // 0.
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
            return 90;
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
            return 180;
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
            return 270;
        else
            return 0;
    }
}
