/*
 * Stores the time of the last sync in default shared preferences and uses it to decide whether to
 * sync again. saveLastSynced and markSyncedNow write it as text, getLastSynced parses it back, and
 * shouldSync combines it with the signed-in user and the track list.
 */
package com.telrivik.skitracks.importexport.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.onboarding.UserService;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Hours;
import org.joda.time.format.ISODateTimeFormat;

public class SyncPrefs {
    private static final String KEY_LAST_SYNCED = "com.telrivik.skitracks.parseutils.lastsynced";

    static void saveLastSynced(Context context, DateTime newDate) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // toString writes ISO-8601 text with the offset, which getLastSynced parses. apply saves
        // in the background.
        sharedPref.edit().putString(KEY_LAST_SYNCED, newDate.toString()).apply();
    }

    public static void markSyncedNow(Context context) {
        saveLastSynced(context, DateTime.now());
    }

    /**
     * The checks run in order: with no user, the answer is false even if tracks are unsynced. With
     * no stored time, or with any track lacking a Parse id, the answer is true. Otherwise the
     * elapsed time decides.
     */
    public static boolean shouldSync(Context context, UserService userService, List<CCTrack> tracks) {
        if (userService.getCurrentUser() == null) {
            return false;
        }
        final DateTime lastSynced = getLastSynced(context);

        if (lastSynced == null) {
            // Not synced before
            return true;
        }

        if (SyncDates.hasUnsyncedTrack(tracks)) {
            // Have unsynced tracks
            return true;
        }
        // Has the last sync been more than an hour ago?
        final Hours age = Hours.hoursBetween(lastSynced, DateTime.now());
        // hoursBetween counts whole hours, truncating: 59 minutes gives 0 and false, 61 minutes
        // gives 1 and true.
        return age.getHours() >= 1;
    }

    public static DateTime getLastSynced(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        final String lastSynced = sharedPref.getString(KEY_LAST_SYNCED, null);

        if (lastSynced == null) {
            return null;
        }
        // Stored text that is not valid ISO makes the parser throw IllegalArgumentException.
        return ISODateTimeFormat.dateTimeParser().parseDateTime(lastSynced);
    }

}
