// Stand-in for Crashlytics (com.crashlytics.android), a crash reporting service, which is not
// served: reports go to the device log (android.util.Log, tag "Crashlytics") instead of a server,
// each with the user set last. Once started through Fabric it also logs uncaught exceptions before
// handing them on.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    private static String userIdentifier;
    private static String userEmail;
    private static String userName;

    @Override
    protected void onStart(Context context) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.e(TAG, "Crash in " + thread.getName() + user(), ex);
                if (previous != null) previous.uncaughtException(thread, ex);
            }
        });
    }

    private static String user() {
        return " (user " + userIdentifier + ", " + userName + ", " + userEmail + ")";
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void setUserEmail(String email) {
        userEmail = email;
    }

    public static void setUserName(String name) {
        userName = name;
    }

    public static void logException(Throwable ex) {
        Log.w(TAG, "Non-fatal" + user(), ex);
    }

    public static void log(String message) {
        // Each message goes straight to the device log; Crashlytics itself keeps log(String)
        // messages only to send them with the next crash report.
        Log.i(TAG, message + user());
    }
}
