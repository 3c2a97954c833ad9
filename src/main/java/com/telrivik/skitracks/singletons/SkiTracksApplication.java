package com.telrivik.skitracks.singletons;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.telrivik.externaldevices.DeviceManager;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.appwear.AppWearDevice;
import com.telrivik.skitracks.pebble.PebbleDevice;
import com.telrivik.skitracks.recording.TrackingActivity;
import com.telrivik.skitracks.utils.LogLevel;
import com.telrivik.skitracks.utils.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Application subclass holding the static app context, the service manager, device registration,
 * storage folders and battery-low handling.
 */
public class SkiTracksApplication extends Application {

    private static Context appContext;     // Handle to application context
    private ServiceManager serviceManager; // Manager for the application's services

    // Application Storage Paths
    public static final String rootDirectory          = Environment.getExternalStorageDirectory() + File.separator + "SkiTracks";
    public static final String tracksDirectory        = rootDirectory + File.separator + "Tracks";
    public static final String gpxDirectory           = tracksDirectory + File.separator + "GPX";
    public static final String kmzDirectory           = tracksDirectory + File.separator + "KMZ";
    public static final String skizDirectory          = tracksDirectory + File.separator + "SKIZ";
    public static final String importSkizDirectory    = tracksDirectory + File.separator + "Import-SKIZ";
    public static final String galleryDirectory       = rootDirectory   + File.separator + "SkiTracksGallery";
    public static final String imagesDirectory        = rootDirectory   + File.separator + "Images";
    public static final String thumbnailsDirectory    = imagesDirectory + File.separator + "Thumbnails";
    public static final String recoveryDirectory      = rootDirectory   + File.separator + "RecoveryFiles";
    public static final String logsDirectory          = rootDirectory   + File.separator + "Logs";
    public static final String backupDirectory        = rootDirectory   + File.separator + "Backup";

    // Application Notification ID
    public static int notificationId = 3; // Used to post the low battery notification

    // Used to track whether app is visible
    private static boolean visible = false;

    // Used to determine if the Battery Monitoring has been activated
    private boolean batteryLow = false;

    // Debugging
    public static boolean debugEnabled = false; // Flag to determine if debugging output should be sent to Log

    /* --------------------- LIFECYCLE --------------------- */
    /* (non-Javadoc)
     * @see android.app.Application#onCreate()
    */
    @Override
    public void onCreate() {
        super.onCreate();

        // Stored before anything else so that static callers of getAppContext, including the
        // preferences read below, get a non-null context.
        SkiTracksApplication.appContext = getApplicationContext();

        if (debugEnabled) {
            Log.i("MyApplication", "onCreate Called");
            Logger.log(LogLevel.INFO, "SkiTracksApplication: onCreate", null);
        }

        // Create and start the service manager
        serviceManager = new ServiceManager(getApplicationContext());
        serviceManager.start();

        // Initialise routine for DeviceManager
        DeviceManager dm = DeviceManager.getInstance();
        // The null check only guards the Pebble step; the AppWear check below still assumes
        // getDevices() is non-null once a device was added.
        if ((dm.getDevices() == null) || (!dm.getDevices().containsKey(PebbleDevice.KEY))) {
        	// Add a PebbleDevice (if its isn't already present)
            PebbleDevice pd = new PebbleDevice();
            dm.addDevice(pd.getKey(), pd);
        }
        if (!dm.getDevices().containsKey(AppWearDevice.KEY)) {
            // Add an AppWearDevice if its isn't already present
            AppWearDevice aw = new AppWearDevice();
            dm.addDevice(aw.getKey(), aw);
        }

        // Both preference checks below work on the default shared preferences, the same store the
        // battery checks read.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SkiTracksApplication.getAppContext());

        // Ensure there isn't a hard coded default email preference
        if ((sharedPreferences.getString("default_email_preference", getResources().getString(R.string.email_android)).equals("qa-account@example.com"))
            || (sharedPreferences.getString("default_email_preference","").equals(getResources().getString(R.string.email_android)))) {
            // Resetting to an empty string clears either matched default value so the user has to
            // supply their own address.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("default_email_preference", "");
            editor.commit();
        }

        // Determine whether the grace period has ended for this app or not
        long graceEndDate = sharedPreferences.getLong("key_grace_period_end_date", 0);
        // Zero means no end date has been stored yet, so the grace period is fixed only on the
        // first launch.
        if (graceEndDate == 0) {
            // Set the grace end date to 2 weeks from now
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // 86400000 ms is one day, so 86400000 * 14 = 1,209,600,000 ms, which still fits in an
            // int before being added to the long time.
            editor.putLong("key_grace_period_end_date", System.currentTimeMillis() + (86400000 * 14));
            editor.commit();
        }
        // Create the necessary folders and files for the app
        new File(thumbnailsDirectory).mkdirs();
        // mkdirs creates the Tracks parent folder here, which the single-level mkdir calls for
        // KMZ, SKIZ and Import-SKIZ rely on.
        new File(gpxDirectory).mkdirs();
        new File(kmzDirectory).mkdir();
        new File(skizDirectory).mkdir();
        new File(importSkizDirectory).mkdir();
        // These mkdir calls need the root folder, created above as a parent of Thumbnails.
        new File(galleryDirectory).mkdir();
        new File(recoveryDirectory).mkdir();

        // A .nomedia file keeps the media scanner from listing the images and thumbnails in the
        // gallery.
        File noMedia = new File(imagesDirectory + File.separator + ".nomedia");
        File noMedia2 = new File(thumbnailsDirectory + File.separator + ".nomedia");
        try {
            // createNewFile returns false when the file already exists, so repeated launches are
            // harmless; only an IOException is logged.
            noMedia.createNewFile();
        }
        catch (IOException e) {
            Logger.log(LogLevel.ERROR, "Creating .noMedia File", noMedia.getPath(), e);
            e.printStackTrace();
        }
        try {
            noMedia2.createNewFile();
        }
        catch (IOException e) {
            Logger.log(LogLevel.ERROR, "Creating .noMedia2 File", noMedia2.getPath(), e);
            e.printStackTrace();
        }

    }

    /* (non-Javadoc)
     * @see android.app.Application#onLowMemory()
     */
    @Override
    public void onLowMemory() {
        if (debugEnabled) {
        	Log.i("MyApplication","onLowMemory Called");
        }
        // Pass event to super class
    	super.onLowMemory();
    }

    /* (non-Javadoc)
     * @see android.app.Application#onTerminate()
     */
    @Override
    public void onTerminate() {
        if (debugEnabled) {
        	Log.i("MyApplication","onTerminate Called");
            Logger.log(LogLevel.INFO, "SkiTracksApplication: onTerminate", null);
        }

        // Stop and destroy the ServiceManager
        serviceManager.stop();
        // Cleared after stop so getServiceManager returns null once the application is
        // terminating.
        serviceManager = null;

        // Pass event to super class
    	super.onTerminate();
    }

    /* (non-Javadoc)
     * @see android.app.Application#onTrimMemory(int)
     */
    @Override
    public void onTrimMemory(int level) {
        if (debugEnabled) {
        	Log.i("MyApplication","onTrimMemory Called:" + level);
        }
    }
    /* -------------------- END LIFECYCLE -------------------- */

    /**
     *  Getters
     */
	public static Context getAppContext() {
		return appContext;
	}
	
    public ServiceManager getServiceManager() {
    	return serviceManager;
    }
    
    /**
     * Methods to set the visibility of the Application
     */
    public static void setVisible() {
    	visible = true;
    }
    
    public static void clearVisible() {
    	visible = false;
    }

    /**
     * Getter to determine visibility
     * @return
     */
    public static boolean isVisible() {
    	return visible;
    }

    /**
     * Acts only when the level is at or below the threshold: a visible tracking app gets a
     * broadcast, a recording session is stopped, and a background recording also gets a
     * notification.
     */
    public void updateBatteryLevel(int newLevel) {
        // Method called when the battery level is to be checked. The method is responsible for notifying the use.
        // when the battery level is too low
        if (!isBatteryLevelOk(newLevel)) {
            if (debugEnabled) {
                Log.e("My Application", "Battery Level is below the monitoring level. Sending broadcast.");
            }
            // Check if the app is visible and tracking
            if (isVisible() && AppSettings.getInstance().tracking) {
                // Send a message using a broadcast but only if the app is visible to the user. If not visible
                // they will see the notification indicating the app has stopped recording.
                if (debugEnabled) {
                    Log.d("My Application", "Application Visible & Tracking With low battery level");
                    Logger.log(LogLevel.INFO, "SkiTracksApplication: updateBattery Level", "Tracking, visible & battery level too low. Stopping monitoring");
                }
                // Stop tracking
                AppSettings.getInstance().stopTracking();
                Intent intent = new Intent();
                intent.setAction("com.telrivik.skitracks.batterymonitoring");
                // Receivers of this action are told that tracking stopped for low battery while
                // the user can see the app.
                sendBroadcast(intent);
            }

            // Check if the app is recording and stop it, if the device doesn't have that much power left
            if ((SessionManager.getInstance().state == RecordingState.RECORDING)) {
                // Stop the session because battery power is too low
                if (debugEnabled) {
                    Log.d("My Application", "Application Recording and low battery level");
                    Logger.log(LogLevel.INFO, "SkiTracksApplication: updateBattery Level", "Recording & battery level too low. Stopping recording");
                }
                // Tell the session manager to stop
                SessionManager.getInstance().stopRecording(false);
                // Stop tracking
                AppSettings.getInstance().stopTracking();
                // Send a notification if the app is outside the main foreground task.
                if (!isVisible()) {
                    if (debugEnabled) {
                        Log.d("My Application", "Application Recording In Background and low battery level");
                    }

                    // Define new Intent that would be actioned when the notification is selected (return to app)
                    Intent notificationIntent = new Intent((SkiTracksApplication) getAppContext(), TrackingActivity.class);

                    // The tap opens TrackingActivity; request code 1245 identifies this
                    // PendingIntent.
                    NotificationCompat.Builder notification = new NotificationCompat.Builder((SkiTracksApplication) getAppContext())
                            .setContentText(getResources().getString(R.string.tracking_battery_stopped))
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setSmallIcon(R.drawable.ic_stat_notify_error)
                            .setWhen(System.currentTimeMillis())
                            .setContentIntent(PendingIntent.getActivity((SkiTracksApplication) getAppContext(), 1245, notificationIntent, 0))
                            .setDefaults(Notification.DEFAULT_ALL);

                    // Get the notification manager
                    NotificationManager nm = (NotificationManager) ((SkiTracksApplication) getAppContext()).getSystemService(Context.NOTIFICATION_SERVICE);
                    // Send the notification
                    nm.notify(notificationId, notification.build());
                    // Set here as well as in isBatteryLevelOk, so the flag is true after any low
                    // reading.
                    setBatteryLow(true);
                }
            }
        }
    }

    public void setBatteryLow(boolean action) {
        this.batteryLow = action;
    }

    /**
     * Returns false when monitoring is enabled (on by default) and the level is at or below the
     * stored threshold, default "30"; a non-numeric preference string makes Integer.valueOf throw.
     */
    public boolean isBatteryLevelOk(int batteryLevel) {
        // Check if the battery level is sufficient for my needs
        boolean result = true;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SkiTracksApplication.getAppContext());
        // Check if battery monitoring is enabled
        if (sp.getBoolean("battery_monitoring_preference", true)) {
            if (debugEnabled) {
                Log.d("Battery Check", "Battery Level:" + batteryLevel + " Specified Low:" + Integer.valueOf(sp.getString("battery_monitoring_level_preference", "30")));
            }
            // Check the level of the battery to see if we can action it
            if (batteryLevel <= (Integer.valueOf(sp.getString("battery_monitoring_level_preference", "30")))) {
                // Battery Level is too low
                setBatteryLow(true);
                // The low flag is only ever set to true here, never cleared by a later good
                // reading.
                return false;
            }
        }
        return result;
    }

    public boolean checkBatteryMonitoring() {
        // Receiver instance for the System's battery monitor
        // Will return false only if the battery is not charging, battery monitoring is enabled
        // and the battery level is at or below the level set in the preferences
        boolean result = true;

        // Check the battery level
        IntentFilter filt = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED just returns its last
        // intent without keeping a listener.
        Intent batteryStatusIntent = appContext.registerReceiver(null, filt);
        // Stays -1 when the device is plugged in, since the level is not checked while charging.
        int currentLevel = -1; // Set as invalid
        // Get the Charging Status
        int isCharging = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

        // EXTRA_PLUGGED is 0 only when not on any power source.
        if (isCharging == 0) {
            // Definitely not charging check current level
            currentLevel = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

            // Check the level of the battery to see if we can action it
            if (!isBatteryLevelOk(currentLevel)) {
                result = false;

                // Unlike updateBatteryLevel, no broadcast or notification is sent here; tracking
                // and recording are simply stopped.
                if (SkiTracksApplication.isVisible() && AppSettings.getInstance().tracking) {
                        if (debugEnabled) {
                            Logger.log(LogLevel.INFO, "SkiTracksApplication: Check above battery monitoring level", "Tracking, visible and below battery monitoring. Stop monitoring location");
                            Log.d("My Application", "Application Visible & Tracking With low battery level");
                        }
                        // Stop tracking
                        AppSettings.getInstance().stopTracking();
                }
                // If the current State is definitely recording stop the current recording
                if (SessionManager.getInstance().state == RecordingState.RECORDING) {
                        if (debugEnabled) {
                            Log.d("My Application", "Application Recording and low battery level");
                            Logger.log(LogLevel.INFO, "SkiTracksApplication: Check above battery monitoring level", "Recording and below battery monitoring. Stop monitoring location");
                        }
                        // Stop the session manager
                        SessionManager.getInstance().stopRecording(false);
                        // Stop tracking
                        AppSettings.getInstance().stopTracking();
                }
            }
        }
        return result;
    }

    public boolean isBatteryLow(){
        return batteryLow;
    }

    /**
     * Returns false when there is no active network or it is not connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
