/*
 * Moves sync payloads between strings and compressed files. zipToCache writes a string as a
 * one-entry zip in the app cache, and deleteCached removes a cached file. readActivityData turns a
 * downloaded Parse file back into text, choosing zip or gzip from the file's first two bytes.
 */
package com.telrivik.skitracks.importexport.sync;

import com.telrivik.skitracks.CoreApplication;
import com.parse.ParseException;
import com.parse.ParseFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

class SyncFileStore {
    /**
     * Writes the data as a single zip entry named fileName into "fileName.zip" in the cache directory.
     */
    File zipToCache(String fileName, String data) throws IOException {
        File cacheDir = CoreApplication.getAppContext().getCacheDir();
        File path = new File(cacheDir, fileName + ".zip");

        // FileOutputStream replaces any cached file with the same name. The finally block closes
        // the stream so the zip is finished even when the write fails.
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
        try {
            out.putNextEntry(new ZipEntry(fileName));
            // getBytes uses the platform default charset.
            out.write(data.getBytes());
        } finally {
            out.close();
        }
        return path;
    }

    /** Deletes a file from the cache directory */
    void deleteCached(String fileName) {
        File cacheDir = CoreApplication.getAppContext().getCacheDir();
        File path = new File(cacheDir, fileName);
        // The name is used as given, so callers must include the ".zip" suffix that zipToCache
        // appends. A failed delete goes unnoticed because its result is not checked.
        path.delete();
    }

    /**
     * getDataStream is called once for each reader, so the two-byte peek, the zip reader and the
     * gzip reader each start from the beginning of the data.
     */
    String readActivityData(ParseFile file) throws ParseException, IOException {
        ZipInputStream zipInputStream = new ZipInputStream((file.getDataStream()));
        BufferedInputStream in = new BufferedInputStream(file.getDataStream());
        byte[] buffer = new byte[2];

        in.read(buffer,0, 2);
        in.close();

        /* Zip files start with the "PK" signature, anything else is read as gzip */
        if (buffer[0] == 0x50 && buffer[1] == 0x4b) {
            byte[] buf = new byte[8192];
            StringBuilder data = new StringBuilder();

            // Every entry is read in order and its text appended, so a multi-entry zip comes back
            // as one concatenated string.
            while (zipInputStream.getNextEntry() != null) {
                int size;
                while ((size = zipInputStream.read(buf, 0, buf.length)) >= 0) {
                    data.append(new String(buf, 0, size));
                }
                zipInputStream.closeEntry();
            }
            zipInputStream.close();
            return data.toString();
        } else {
            return readGzip(file.getDataStream());
        }
    }

    // Reads a gzip-compressed file, joining its lines
    private String readGzip(InputStream inputStream) throws IOException {
        GZIPInputStream gzip = new GZIPInputStream(inputStream);
        BufferedReader in = new BufferedReader(new InputStreamReader(gzip, "UTF-8"));
        String line;
        StringBuilder data = new StringBuilder();
        // readLine strips line terminators, so lines are joined with no separator: "a\nb" becomes
        // "ab".
        while ((line = in.readLine()) != null) {
            data.append(line);
        }
        return data.toString();
    }

}
