/*
 * Stores parts of a signed-in user's profile in the default shared preferences: a masked id, plus
 * the email and name when present. saveUser is the only public writer, and getUserId reads back
 * the masked id or null if none was saved.
 */
package com.telrivik.skitracks.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telrivik.skitracks.onboarding.UserProfile;

public class UserPrefs {

    public static void saveUser(Context context, UserProfile user) {
        saveUserId(context, user.getObjectId());
        // A null email or name leaves any previously stored value in place.
        if(user.getEmail() != null) {
            saveUserEmail(context, user.getEmail());
        }
        String name = user.getName();

        if(name != null) {
            saveUserName(context, name);
        }

    }

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static void saveUserId(Context context, String userId) {
        // Keeps the first five characters and pads with asterisks to the original length, so
        // "abcdefgh" becomes "abcde***". userId needs at least five characters, or substring
        // throws.
        String privacyId = userId.substring(0, 5);
        while(privacyId.length() < userId.length()) {
            privacyId += "*";
        }
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        getPreferences(context).edit()
                .putString("user.id", privacyId)
                .apply();
    }

    private static void saveUserName(Context context, String userName) {
        getPreferences(context).edit()
                .putString("user.name", userName)
                .apply();
    }

    private static void saveUserEmail(Context context, String email) {
        getPreferences(context).edit()
                .putString("user.email", email)
                .apply();
    }

    public static String getUserId(Context context) {
        return getPreferences(context).getString("user.id", null);
    }
}
