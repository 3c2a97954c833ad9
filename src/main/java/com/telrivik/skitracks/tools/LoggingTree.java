/*
 * Timber tree that sends each message to a file logger and then to Logcat, each gated by its own
 * priority check on top of the subclass's isLoggable. Messages bound for Logcat are cut into
 * pieces that fit its per-entry size limit.
 */
package com.telrivik.skitracks.tools;

import android.util.Log;

import timber.log.Timber;

public abstract class LoggingTree extends Timber.Tree {

    private final com.telrivik.skitracks.Logger fileLogger;

    public LoggingTree(final com.telrivik.skitracks.Logger fileLogger) {
        this.fileLogger = fileLogger;
    }

    @Override
    protected abstract boolean isLoggable(int priority);
    protected abstract boolean isConsolePriorityEnabled(int priority);

    /**
     * Messages of 4000 characters or more are split at each newline, and any longer line is cut
     * into 4000-character slices; the newline characters themselves are dropped. Example: a
     * 9000-character line prints characters 0 to 4000, 4000 to 8000, then 8000 to 9000. ASSERT
     * goes to Log.wtf and every other priority to Log.println.
     */
    private void logLongMessage(int priority, String tag, String message, Throwable throwable) {

        if (message.length() < 4000) {
            if (priority == Log.ASSERT) {
                Log.wtf(tag, message);
            } else {
                Log.println(priority, tag, message);
            }
            return;
        }

        // Split long messages at line breaks, and lines into chunks of at most 4000 characters
        int openIdx = 0;
        int newlineIdx;
        int len = message.length();
        int endIdx;
        String msg;
        while (openIdx < len) {

            newlineIdx = message.indexOf('\n', openIdx);
            if (newlineIdx == -1) {
                newlineIdx = len;
            }

            while(true) {

                endIdx = Math.min(newlineIdx, openIdx + 4000);
                msg = message.substring(openIdx, endIdx);
                if (priority == Log.ASSERT) {
                    Log.wtf(tag, msg);
                } else {
                    Log.println(priority, tag, msg);
                }

                if(endIdx >= newlineIdx) {
                    break;
                }
                // There is still some message left to go
                openIdx = endIdx;
            }
            // Skips the newline that ended this line. After the last line this goes past len and
            // ends the loop.
            openIdx = endIdx + 1;
        }
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {

        if (!isLoggable(priority)) {
            return;
        }

        // File and console output are independent, so a message that passes isLoggable can go to
        // either, to both, or to neither.
        if (fileLogger.isLoggable(priority)) {
            fileLogger.log(tag, message, t);
        }

        if (isConsolePriorityEnabled(priority)) {
            logLongMessage(priority, tag, message, t);
        }
    }
}
