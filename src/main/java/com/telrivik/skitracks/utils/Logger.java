/*
 * Appends timestamped, level-tagged lines to numbered text files in the app's private files
 * directory. logMessage and logError format a message behind a prefix of date-time, device and app
 * version, and level; writeToLog then asks getLogFile for the current file and appends to it.
 * getLogFile keeps the current log number in default shared preferences under "key_log_number". It
 * moves to a new numbered file once the current one passes 100 KiB, and deletes the
 * lowest-numbered log once ten exist. Each write reopens the file, so no writer is held between
 * calls.
 */
package com.telrivik.skitracks.utils;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.SkiTracksApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import android.util.Log;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Logger {

    public enum LogLevel {
        INFO,
        WARNING,
        ERROR
    }

    /**
     * e must be non-null, because its stack trace is read without a check. The printed trace
     * follows the header on its own line.
     */
    static public void logError(LogLevel level, String tag, String message, Throwable e) {
        String stackTrace = null;

        if (e.getStackTrace() != null) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            stackTrace = errors.toString();
        }

        writeToLog(String.format("%s: %s %s\n%s", formatPrefix(level), (tag != null) ? tag : "", message, stackTrace));
    }

    static public void logMessage(LogLevel level, String tag, String message) {
        writeToLog(String.format("%s: %s %s\n", formatPrefix(level), (tag != null) ? tag : "", message));
    }

    static public String levelName(LogLevel level) {
        switch (level) {
            case INFO:
                return "INFO";
            case ERROR:
                return "ERROR";
            case WARNING:
                return "WARNING";
            default:
                return "UNKNOWN";
        }
    }

    static private String formatPrefix(LogLevel level) {
        // The prefix is the Joda date-time in the default zone, then "(sdk/model/versionCode)",
        // then the level name.
        return String.format("%s - (%s) %s", new DateTime(System.currentTimeMillis(), DateTimeZone.getDefault()), getAppVersionInfo(), levelName(level));
    }

    @SuppressLint("DefaultLocale")
    static private String getAppVersionInfo() {
        try {
            PackageInfo info = CoreApplication.getAppContext().getPackageManager().getPackageInfo(CoreApplication.getAppContext().getPackageName(), 0);
            return String.format("%d/%s/%d", Build.VERSION.SDK_INT, Build.MODEL, info.versionCode);
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e("Logger", "Could not get info for package", e);
        }

        // Returned when the package cannot be found, so a log line is still written, with "?" in
        // place of the version info.
        return "?";
    }

    static public File getLogFile() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getAppContext());

        int logNumber = preferences.getInt("key_log_number", 0);
        // A stored 0 means no log has been started yet, so numbering begins at 1 and that number
        // is saved.
        if (logNumber == 0) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("key_log_number", 1);
            editor.commit();

            logNumber = 1;
        }

        File file = new File(((SkiTracksApplication) CoreApplication.getAppContext()).getFilesDir(), "log" + logNumber + ".txt");
        try {
            // createNewFile returns true only when it creates the file on this call, so rotation
            // is considered only for a file that was already there and is over 102400 bytes.
            boolean exists = file.createNewFile();
            if (!exists && file.length() > 100 * 1024) {
                // The file already exists and is too big. Time to purge an older file and create a new one.

                File[] logFiles = ((SkiTracksApplication) CoreApplication.getAppContext()).getFilesDir().listFiles();

                int logFilesCount = 0;
                for (File logFile : logFiles) {
                    // Any entry whose name contains "log" is counted, not only the files this
                    // class writes.
                    if (logFile.getName().contains("log")) {
                        logFilesCount += 1;
                    }
                }

                if (logFilesCount >= 10) {
                    // We reached the maximum log files count. Delete the oldest log.

                    File oldestLogFile = null;

                    int lowestCount = Integer.MAX_VALUE;

                    for (File logFile : logFiles) {
                        if (logFile.getName().contains("log")) {
                            // Every counted name must reduce to an integer once "log" and ".txt"
                            // are removed, since Integer.valueOf throws otherwise.
                            int thisNumber = Integer.valueOf(
                                    logFile.getName().replace("log", "").replace(".txt", ""));
                            if (thisNumber < lowestCount) {
                                lowestCount = thisNumber;
                                oldestLogFile = logFile;
                            }
                        }
                    }

                    if (oldestLogFile != null) {
                        oldestLogFile.delete();
                    }
                }

                // The new number is saved after its file is created, so the next call finds a
                // small file and keeps using it.
                logNumber += 1;
                file = new File(((SkiTracksApplication) CoreApplication.getAppContext()).getFilesDir(), "log" + logNumber + ".txt");
                file.createNewFile();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("key_log_number", logNumber);
                editor.commit();
            }
        }
        catch (java.io.IOException e) {
            ((SkiTracksApplication)CoreApplication.getAppContext()).getCrashReporter().logException(e);
            // A null file makes writeToLog skip the write and return false.
            file = null;
        }

        return file;
    }

    /**
     * Returns true only if the message was appended. A null file or a write error yields false,
     * and a write error is also sent to logcat.
     */
    static private boolean writeToLog(String message) {
        File file = getLogFile();

        if (file != null) {
            try {
                FileWriter logFileWriter = new FileWriter(file, true);
                logFileWriter.write(message);
                logFileWriter.close();

                return true;
            }
            catch (IOException e) {
                Log.e("Logger", "", e);
            }
        }

        return false;
    }
}
