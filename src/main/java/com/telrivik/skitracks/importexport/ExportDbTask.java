/*
 * Copies the database file SkiTracksData.sqlite, off the main thread, into a new file named from
 * the device maker, model and current day, then reports the outcome on the main thread.
 * doInBackground picks the folder and extension, stores the chosen path in a field and copies the
 * bytes. onPostExecute reads that field, passes it (or null on failure) to the optional callback
 * and shows a toast.
 */
package com.telrivik.skitracks.importexport;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.utils.TimeFormats;

import timber.log.Timber;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Copies the database file to an export file
 */
public class ExportDbTask extends AsyncTask<String, Void, Boolean> {
    public interface ExportCallback {
        void onExported(String fileLocation);
    }

    private ExportCallback callback;
    private Context context;
    /**
     * When true the copy goes to the recovery folder with a .dat extension; otherwise it goes to
     * the root folder as .sqlite.
     */
    private boolean datFormat;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask runs those in that order, so
     * the callback sees the path built for this run.
     */
    private String exportPath;

    public ExportDbTask(ExportCallback callback, Context context, boolean datFormat) {
        this.callback = callback;
        this.context = context;
        this.datFormat = datFormat;
    }

    /**
     * The String arguments are never read; every input comes from the constructor.
     */
    @Override
    protected Boolean doInBackground(String... args) {
        Log.d("ExportDBFileTask", "Files Dir:" + context.getFilesDir());
        File currentDB = context.getDatabasePath("SkiTracksData.sqlite");
        if (datFormat) {
            exportPath = CoreApplication.RECOVERY_DIR + File.separator + Build.MANUFACTURER + "-" + Build.MODEL
                    + TimeFormats.formatDayMonthYearShort(System.currentTimeMillis() / 1000L, 0.0) + ".dat";
        } else {
            exportPath = CoreApplication.ROOT_DIR + File.separator + Build.MANUFACTURER + "-" + Build.MODEL
                    + TimeFormats.formatDayMonthYearShort(System.currentTimeMillis() / 1000L, 0.0) + ".sqlite";
        }
        // Spaces are stripped from the whole path, folders included, so a model "AB 12" yields
        // "...-AB12<date>.sqlite".
        exportPath = exportPath.replace(" ", "");
        Timber.d("FileName=" + exportPath);
        File backupDB = new File(exportPath);
        try {
            // createNewFile returns false when the file already exists, and the FileOutputStream
            // in copyFile truncates it, so an existing file at this path is overwritten.
            backupDB.createNewFile();
            copyFile(currentDB, backupDB);
            return true;
        }
        catch (IOException e) {
            Timber.e(e, e.getMessage());
            return false;
        }
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Resources resources = CoreApplication.getAppContext().getResources();
        if (result) {
            if (callback != null) {
                callback.onExported(exportPath);
            }
            Toast.makeText(CoreApplication.getAppContext(), resources.getString(R.string.export_successful),Toast.LENGTH_SHORT).show();
        } else {
            // The callback still fires on failure, with null, so callers can tell failure from
            // success.
            if (callback != null) {
                callback.onExported(null);
            }
            Toast.makeText(CoreApplication.getAppContext(), resources.getString(R.string.export_failed_toast), Toast.LENGTH_LONG).show();
        }
    }

    void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = new FileOutputStream(dst).getChannel();
        try {
            // Copies from offset 0 up to the source's size as measured at this moment.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
        finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }
}
