/*
 * Loads image files into bitmaps, applies their EXIF rotation, resizes bitmaps with the aspect
 * ratio kept, and draws text labels and numbered map markers onto new mutable bitmaps. The two
 * load methods read the file twice. A bounds-only pass gives the size used to pick a whole-number
 * subsample factor, and a full decode follows. If the decode throws an Error, they run the
 * collector and try once more. loadScaledBitmap then uses scaleToWidth or scaleToHeight so the
 * longer side ends at the bound. createMarker picks a drawn circle or a resource image by section
 * kind and activity.
 */
package com.telrivik.skitracks.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.dataobjects.ActivityType;
import com.telrivik.skitracks.ui.analysis.CCAnalysisSection.SectionKind;

import timber.log.Timber;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import static com.telrivik.skitracks.analysismarkers.TrackMapFragment.MARGIN_SMALL;
import static com.telrivik.skitracks.analysismarkers.TrackMapFragment.TEXT_SIZE_LARGE;
import static com.telrivik.skitracks.analysismarkers.TrackMapFragment.TEXT_SIZE_SMALL;

public class BitmapUtils {

    /**
     * Subsamples against the display size. Returns null if both decode attempts throw an Error.
     * After an IOException it returns whatever was decoded by then, which may be null.
     */
    public static Bitmap loadBitmap(File file) {

        Bitmap bitmap = null;

        File imageFile = file;

        try {

            BitmapFactory.Options decodeBoundsOptions = new BitmapFactory.Options();
            // inJustDecodeBounds fills outWidth and outHeight without allocating pixels, so the
            // size is known before memory is spent.
            decodeBoundsOptions.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(imageFile);
            BitmapFactory.decodeStream(fis, null, decodeBoundsOptions);
            fis.close();

            DisplayMetrics metrics = CoreApplication.getAppContext().getResources().getDisplayMetrics();
            // Integer division rounds down. A 4000x3000 photo on a 1080x1920 screen gives max(3,
            // 1) = 3. The decoder treats 0 or 1 as no subsampling and may round other factors down
            // to a power of two, so 3 acts as 2.
            int scale = Math.max(decodeBoundsOptions.outWidth / metrics.widthPixels, decodeBoundsOptions.outHeight / metrics.heightPixels);
            Timber.d("Original image Width: %d Height: %d Scale: %d", decodeBoundsOptions.outWidth, decodeBoundsOptions.outHeight, scale);

            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = scale;

            try (FileInputStream fis2 = new FileInputStream(imageFile)) {
                bitmap = BitmapFactory.decodeStream(fis2, null, decodeOptions);
            } catch (Error e) {
                Timber.e(e, null);
                System.gc();
                try (FileInputStream fis3 = new FileInputStream(imageFile)) {
                    bitmap = BitmapFactory.decodeStream(fis3, null, decodeOptions);
                } catch (Error e2) {
                    Timber.e(e2, null);
                    return null;
                }
            }

            int degrees = 0;

            try {
                //extract rotation info from exif
                ExifInterface oldExif = new ExifInterface(file.getAbsolutePath());
                // A missing orientation tag counts as normal. Any IOException while reading EXIF
                // leaves degrees at 0, so the image is kept unrotated.
                degrees = UnitConverter.orientationToDegrees(oldExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
            } catch (IOException e) {
                Timber.e(e, null);
            }

            if (degrees > 0) {
                bitmap = rotateBitmap(bitmap, degrees);
            }

        } catch (IOException e) {
            Timber.e(e, null);
        }

        return bitmap;

    }

    /**
     * Landscape images are scaled by width. All others, squares included, are scaled by height.
     * Either way the longer side becomes maxDimension, and smaller images are enlarged as well.
     */
    public static Bitmap scaleToFit(int maxDimension, Bitmap src) {

        Bitmap image = null;

        if (src.getWidth() > src.getHeight()) {
            //landscape
            image = scaleToWidth(maxDimension, src);
        } else {
            //portrait
            image = scaleToHeight(maxDimension, src);
        }

        return image;

    }

    /**
     * The height follows from the width ratio. For 1200x800 with maxWidth 600, scale is 2.0,
     * newHeight is 400, and both matrix factors are 0.5. The int cast truncates the height.
     * Passing true to createBitmap filters the resample.
     */
    public static Bitmap scaleToWidth(int maxWidth, Bitmap src) {

        int originalWidth = src.getWidth();
        int originalHeight = src.getHeight();

        float scale = src.getWidth() / (float) maxWidth;
        int newWidth = maxWidth;
        int newHeight = (int) (originalHeight / (float) scale);

        float scaleWidth = ((float) newWidth) / originalWidth;
        float scaleHeight = ((float) newHeight) / originalHeight;

        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bitmap
        matrix.postScale(scaleWidth, scaleHeight);

        // recreate the resized bitmap
        Bitmap resized = Bitmap.createBitmap(src, 0, 0, originalWidth,
                originalHeight, matrix, true);

        return resized;

    }

    /**
     * Works like loadBitmap but subsamples against maxDimension instead of the screen and returns
     * null for files that do not decode. After rotation it only shrinks, so bitmaps already within
     * the bound keep their size. maxDimension must be positive, because it is used as a divisor.
     */
    public static Bitmap loadScaledBitmap(File file, int maxDimension) {

        Bitmap bitmap = null;

        File imageFile = file;

        try {

            BitmapFactory.Options decodeBoundsOptions = new BitmapFactory.Options();
            decodeBoundsOptions.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(imageFile);
            BitmapFactory.decodeStream(fis, null, decodeBoundsOptions);
            fis.close();

            // For a 5000x2000 image with maxDimension 1024, this gives max(4, 1) = 4, which
            // decodes to about 1250x500.
            int scale = Math.max(decodeBoundsOptions.outWidth / maxDimension, decodeBoundsOptions.outHeight / maxDimension);
            Timber.d("Original image Width: %d Height: %d Scale: %d", decodeBoundsOptions.outWidth, decodeBoundsOptions.outHeight, scale);

            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = scale;

            try (FileInputStream fis2 = new FileInputStream(imageFile)) {
                bitmap = BitmapFactory.decodeStream(fis2, null, decodeOptions);
            } catch (Error e) {
                Timber.e(e, null);
                System.gc();
                try (FileInputStream fis3 = new FileInputStream(imageFile)) {
                    bitmap = BitmapFactory.decodeStream(fis3, null, decodeOptions);
                } catch (Error e2) {
                    Timber.e(e2, null);
                    return null;
                }
            }

            // A file that is no image decodes to null and is not loaded.
            if (bitmap == null) {
                return null;
            }

            int degrees = 0;

            try {
                //extract rotation info from exif
                ExifInterface oldExif = new ExifInterface(file.getAbsolutePath());
                degrees = UnitConverter.orientationToDegrees(oldExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
            } catch (IOException e) {
                Timber.e(e, null);
            }

            // Rotation comes before the bound check, so width and height are tested in their
            // upright orientation.
            if (degrees > 0) {
                bitmap = rotateBitmap(bitmap, degrees);
            }

            // The longer side is scaled to maxDimension, so both sides fit.
            if (bitmap.getWidth() > maxDimension && bitmap.getWidth() >= bitmap.getHeight()) {
                bitmap = scaleToWidth(maxDimension, bitmap);
            } else if (bitmap.getHeight() > maxDimension) {
                bitmap = scaleToHeight(maxDimension, bitmap);
            }
        } catch (IOException e) {
            Timber.e(e, null);
        }

        return bitmap;

    }

    /**
     * Rotates by the given angle. A 90 or 270 degree turn swaps the width and height of the
     * result. No filtering is used, which keeps right-angle turns pixel-exact.
     */
    public static Bitmap rotateBitmap(Bitmap src, int degrees) {
        int w = src.getWidth();
        int h = src.getHeight();

        Matrix mtx = new Matrix();
        mtx.preRotate(degrees);

        Bitmap image = Bitmap.createBitmap(src, 0, 0, w, h, mtx, false);

        return image;
    }

    /**
     * Copies the bitmap onto a new ARGB_8888 bitmap of the same size and draws white text centred
     * horizontally. The top label is bold at TEXT_SIZE_LARGE, and its baseline sits one text
     * height plus MARGIN_SMALL below the top edge. topLabel must not be null, because its length
     * is read.
     */
    public static Bitmap addLabels(Bitmap bitmap, String topLabel, String bottomLabel) {
        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        Bitmap mapWithText = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mapWithText);
        canvas.drawBitmap(bitmap, new Matrix(), null);

        TextPaint textPaint = new TextPaint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TEXT_SIZE_LARGE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        Rect bounds = new Rect();
        textPaint.getTextBounds(topLabel, 0, topLabel.length(), bounds);
        canvas.drawText(topLabel, bitmap.getWidth() / 2, bounds.height() + MARGIN_SMALL, textPaint);

        if(bottomLabel != null) {
            TextPaint textPaint2 = new TextPaint();
            textPaint2.setTextAlign(Paint.Align.CENTER);
            // The bottom label is 4 units smaller, and its baseline goes one more top-label height
            // lower, because the spacing reuses the top label's measured bounds.
            textPaint2.setTextSize(TEXT_SIZE_LARGE - 4f);
            textPaint2.setColor(Color.WHITE);
            canvas.drawText(bottomLabel, bitmap.getWidth() / 2, bounds.height() * 2 + MARGIN_SMALL, textPaint2);
        }

        return mapWithText;
    }

    /**
     * The width follows from the height ratio. For 800x1200 with maxHeight 300, scale is 4.0,
     * newWidth is 200, and both matrix factors are 0.25.
     */
    public static Bitmap scaleToHeight(int maxHeight, Bitmap src) {

        int originalWidth = src.getWidth();
        int originalHeight = src.getHeight();

        float scale = src.getHeight() / (float) maxHeight;
        int newHeight = maxHeight;
        int newWidth = (int) (originalWidth / (float) scale);

        float scaleWidth = ((float) newWidth) / originalWidth;
        float scaleHeight = ((float) newHeight) / originalHeight;

        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bitmap
        matrix.postScale(scaleWidth, scaleHeight);

        // recreate the resized bitmap
        Bitmap resized = Bitmap.createBitmap(src, 0, 0, originalWidth,
                originalHeight, matrix, true);

        return resized;

    }

    /**
     * For an alpine activity, a RUN section gets a drawn red circle with a black outline and black
     * index, and any other non-lift kind returns null. A lift section of any activity, and every
     * non-alpine section, gets a resource image with a white index near its bottom.
     */
    public static Bitmap createMarker(SectionKind sectionKind, int index, ActivityType activity) {

        Bitmap markerBitmap = null;

        String indexString = String.valueOf(index);

        if(sectionKind != SectionKind.LIFT && activity.isAlpine()) {

            if(sectionKind == SectionKind.RUN) {

                // Converts 16dp to pixels for the screen density, so density 3.0 gives a 48-pixel
                // square.
                int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, CoreApplication.getAppContext().getResources().getDisplayMetrics());
                markerBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(markerBitmap);

                Paint outerPaint = new Paint();
                outerPaint.setColor(Color.RED);
                outerPaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(markerBitmap.getWidth() / 2, markerBitmap.getHeight() / 2, markerBitmap.getWidth() / 2, outerPaint);

                Paint outerBorderPaint = new Paint();
                outerBorderPaint.setColor(Color.BLACK);
                outerBorderPaint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(markerBitmap.getWidth() / 2, markerBitmap.getHeight() / 2, markerBitmap.getWidth() / 2, outerBorderPaint);

                TextPaint textPaint = new TextPaint();
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextSize(TEXT_SIZE_SMALL);
                textPaint.setColor(Color.BLACK);

                Rect bounds = new Rect();
                textPaint.getTextBounds(indexString, 0, indexString.length(), bounds);

                // The baseline sits half the text height below the centre, which centres the
                // digits vertically in the circle.
                canvas.drawText(indexString, markerBitmap.getWidth() / 2, (markerBitmap.getHeight() / 2) + (bounds.height() / 2), textPaint);
            }

        } else {

            Bitmap src = null;
            // A non-alpine LIFT gets the ascent image and a non-alpine RUN the descent image. An
            // alpine LIFT or any other non-alpine kind falls through to the lift image.
            if(!activity.isAlpine() && sectionKind == SectionKind.LIFT) {
                src = BitmapFactory.decodeResource(CoreApplication.getAppContext().getResources(), R.drawable.map_tools_analysis_ascent_marker);
            } else if(!activity.isAlpine() && sectionKind == SectionKind.RUN) {
                src = BitmapFactory.decodeResource(CoreApplication.getAppContext().getResources(), R.drawable.map_tools_analysis_descent_marker);
            } else {
                src = BitmapFactory.decodeResource(CoreApplication.getAppContext().getResources(), R.drawable.map_tools_analysis_lift_marker);
            }

            // resource bitmaps are imutable,
            // so we need to convert it to mutable one
            markerBitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(markerBitmap);
            canvas.drawBitmap(src, new Matrix(), null);

            TextPaint textPaint = new TextPaint();
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(TEXT_SIZE_SMALL);
            textPaint.setColor(Color.WHITE);
            Rect bounds = new Rect();
            textPaint.getTextBounds(indexString, 0, indexString.length(), bounds);
            // The baseline is raised from the bottom edge by the text height plus twice
            // MARGIN_SMALL.
            canvas.drawText(indexString, markerBitmap.getWidth() / 2, markerBitmap.getHeight() - (bounds.height() + (MARGIN_SMALL * 2)), textPaint);
        }

        return markerBitmap;

    }

}
