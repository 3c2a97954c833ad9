package com.telrivik.skitracks.importexport;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.HashMap;

/**
 * FileProvider to manage track files
 */
public class TrackFileProvider extends FileProvider {

    /**
     * Extension-to-MIME table filled once at class load; nothing in this class reads it.
     */
    private static HashMap<String, String> mimeTypes = new HashMap<>();

    static {
        mimeTypes.put(".txt", "text/plain");
        mimeTypes.put(".gpx", "application/gpx+xml");
        mimeTypes.put(".kmz", "application/vnd.google-earth.kmz");
        mimeTypes.put(".skiz", "application/skiz");
        mimeTypes.put(".jpeg", "image/jpeg");
        mimeTypes.put(".jpg", "image/jpeg");
    }

    /**
     * Get URI for a file
     *
     * @param context - The Context
     * @param file - The File object to get the URI for
     * @return URI mapped to a particular File
     */
    public static Uri getUriForFile(Context context, File file) {
        // The authority is the package name plus a fixed suffix, and must equal the provider
        // authority declared for this provider.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".importexport.STFileProvider", file);
    }
}
