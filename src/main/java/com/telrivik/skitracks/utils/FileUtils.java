/*
 * Small file helpers: copying one file's bytes into another over NIO channels, making a string
 * usable as a file name by swapping a few characters, and reading a whole text stream into one
 * string.
 */
package com.telrivik.skitracks.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;

import timber.log.Timber;

public class FileUtils {

    /**
     * An error during transfer is logged and rethrown to the caller.
     */
    public static void copyFile(File src, File dst) throws IOException {
        // FileOutputStream creates or truncates dst. The whole source length is then passed to a
        // single transferTo call starting at offset 0.
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = new FileOutputStream(dst).getChannel();
        try
        {
            try{
                inChannel.transferTo(0, inChannel.size(), outChannel);
            } catch (Exception e){
                Timber.e(e, null);
                throw e;
            }
        }
        finally
        {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

    /**
     * Example: "Run 1: A/B & C" becomes "Run_1-_A-B_-_C". Null is returned unchanged.
     */
    public static String sanitizeFileName(String fileName) {
        if (fileName != null) {
            return fileName.replace("/", "-").replace(" ", "_").replace(":", "-").replace("&", "-");
        }

        return fileName;
    }

    /**
     * Lines are joined with "\n" and no trailing newline is added, so "\r\n" endings come back as
     * "\n", and an empty stream gives "". A read error is logged, and the text read up to that
     * point is returned.
     */
    public static String readStreamToString(InputStream inputStream) {
        String output = "";

        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        boolean firstLine = true;
        String line;
        try {
            while((line = bufferedReader.readLine()) != null) {
                if (!firstLine) {
                    stringBuilder.append("\n" + line);
                }
                else {
                    stringBuilder.append(line);
                    firstLine = false;
                }
            }
        }
        catch (IOException e) {
            Timber.e(e, null);
        }
        output = stringBuilder.toString();

        return output;
    }
}
