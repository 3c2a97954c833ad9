/*
 * Downloads a Parse media record's file into the images directory under a name not already taken
 * there. It then writes a full-quality JPEG thumbnail under the same name into the thumbnails
 * directory and returns the name it used. The record's name is checked first so that the file
 * stays inside both directories. Download and stream errors propagate to the caller. A failure
 * while writing the thumbnail is only logged.
 */
package com.telrivik.skitracks.importexport.sync.parse

import android.graphics.Bitmap

import com.telrivik.skitracks.CoreApplication
import com.telrivik.skitracks.database.TrackPhotoManager
import com.telrivik.skitracks.utils.BitmapUtils
import com.parse.ParseObject

import timber.log.Timber

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

class PhotoDownloader {
    fun downloadPhoto(mediaRecord: ParseObject): String {
        Timber.d("Found image: %s %s", mediaRecord.getString("name"), mediaRecord.objectId)

        // Only the thumbnails directory is created here; the images directory must already exist.
        File(CoreApplication.THUMBNAILS_DIR).mkdirs()
        var photoName = mediaRecord.getString("name")

        var saveFile = File("${CoreApplication.IMAGES_DIR}${File.separator}$photoName")
        // Canonical-path checks reject names that escape either directory, such as ones containing
        // "..".
        if (!isInsideDir(CoreApplication.IMAGES_DIR, saveFile) ||
            !isInsideDir(CoreApplication.THUMBNAILS_DIR,
                File("${CoreApplication.THUMBNAILS_DIR}${File.separator}$photoName"))) {
            throw IOException("Invalid photo name: $photoName")
        }
        var postfix = 1
        // Append a numeric suffix before the extension until the file name is free
        val baseName = photoName.substringBeforeLast('.')
        // For "run.jpg", with run.jpg and run-1.jpg present, the loop yields run-2.jpg. A name
        // without a dot gets a bare suffix, such as "photo-1". Only the images directory is
        // checked, so an existing thumbnail with the final name is overwritten.
        val extension = photoName.substring(baseName.length)
        while (saveFile.exists()) {
            photoName = "$baseName-$postfix$extension"
            saveFile = File("${CoreApplication.IMAGES_DIR}${File.separator}$photoName")

            postfix++
        }

        val innerMediaData = mediaRecord.getParseFile("mediaData")
        val mediaStream = innerMediaData.dataStream
        val inputStream = BufferedInputStream(mediaStream)
        val outStream: OutputStream = BufferedOutputStream(FileOutputStream(saveFile), BUFFER_SIZE)
        val inBuffer = ByteArray(BUFFER_SIZE)
        try {
            var count: Int
            // Copies in 8 KB chunks until read returns -1.
            while (inputStream.read(inBuffer, 0, BUFFER_SIZE).also { count = it } != -1) {
                outStream.write(inBuffer, 0, count)
            }
            outStream.flush()
        } catch (ioex: IOException) {
            throw ioex
        } finally {
            // Closing errors are logged, not thrown, so a completed copy still counts as a
            // success.
            try {
                outStream.close()
                inputStream.close()
            } catch (ioex: IOException) {
                Timber.e(ioex, "Closing streams")
            }
        }

        val photoFile = File("${CoreApplication.IMAGES_DIR}${File.separator}$photoName")
        // Decodes the file just written; errors here or in scaling escape the thumbnail try block
        // below.
        val bitmap = BitmapUtils.loadBitmap(photoFile)

        Timber.d("Creating Thumbnail")
        val thumbnail = BitmapUtils.scaleToFit(TrackPhotoManager.getThumbnailSize(), bitmap)

        try {
            val thumbnailFile = File("${CoreApplication.THUMBNAILS_DIR}${File.separator}$photoName")
            FileOutputStream(thumbnailFile).use { fos ->
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            }
            thumbnail.recycle()
        } catch (e: Exception) {
            Timber.e(e, "Could not create thumbnail from ParseFile")
        }
        return photoName
    }

    /**
     * Appending the separator stops a sibling like "images2" from matching "images". It also
     * rejects the directory itself, as with an empty name.
     */
    private fun isInsideDir(dir: String, file: File): Boolean {
        val basePath = File(dir).canonicalPath
        val filePath = file.canonicalPath
        return filePath.startsWith(basePath + File.separator)
    }

    companion object {
        private const val BUFFER_SIZE = 8 * 1024
    }
}
