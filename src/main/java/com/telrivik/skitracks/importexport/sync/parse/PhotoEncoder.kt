package com.telrivik.skitracks.importexport.sync.parse

import android.graphics.Bitmap
import android.media.ExifInterface

import com.telrivik.skitracks.CoreApplication
import com.telrivik.skitracks.database.TrackPhotoManager
import com.telrivik.skitracks.utils.BitmapUtils
import com.telrivik.skitracks.utils.UnitConverter
import com.parse.ParseFile

import timber.log.Timber

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

/**
 * Prepares track photos for Parse upload. Photos larger than 1600 px on either side are scaled
 * with scaleToFit and turned by their EXIF orientation. They are then encoded as JPEG at quality
 * 85 into an in-memory ParseFile.
 */
class PhotoEncoder {

    /**
     * Returns null when the photo cannot be loaded. A 1200x900 photo comes back as loaded, with no
     * EXIF rotation. A 4000x3000 photo is scaled and then rotated when its orientation gives a
     * positive angle. If EXIF cannot be read, the scaled photo is returned unrotated.
     */
    fun loadPhoto(image: String): Bitmap? {
        var bitmap = TrackPhotoManager.getInstance().loadImage(image) ?: return null

        if (bitmap.width > PARSE_PHOTO_MAX_SIZE || bitmap.height > PARSE_PHOTO_MAX_SIZE) {
            bitmap = BitmapUtils.scaleToFit(PARSE_PHOTO_MAX_SIZE, bitmap)
            try {
                val exif = ExifInterface("${CoreApplication.IMAGES_DIR}${File.separator}$image")
                val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                val angle = UnitConverter.orientationToDegrees(orientation)
                if (angle > 0) {
                    bitmap = BitmapUtils.rotateBitmap(bitmap, angle)
                }
            } catch (e: IOException) {
                Timber.e(e, "Could not apply EXIF information")
            }
        }
        return bitmap
    }

    /**
     * Compresses the whole bitmap in memory; nothing is saved until the caller calls save().
     */
    fun encodeToParseFile(filename: String, bitmap: Bitmap): ParseFile {
        val byteStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, PARSE_PHOTO_COMPRESSION, byteStream)
        return ParseFile(filename, byteStream.toByteArray(), "image/jpeg")
    }

    companion object {
        private const val PARSE_PHOTO_MAX_SIZE = 1600
        private const val PARSE_PHOTO_COMPRESSION = 85
    }
}
