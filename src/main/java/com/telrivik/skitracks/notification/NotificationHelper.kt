/*
 * Builds and posts the recording notifications: an ongoing status notification whose text and
 * single action follow the recorder's state, and separate alerts for a battery stop, a disabled
 * GPS provider and a lost location fix. The constructor gets the notification manager, registers
 * two channels in one group on Android O and later, and subscribes to the recorder's state stream.
 * buildNotification only returns a Notification and posts nothing. The show methods post at once
 * under fixed IDs, so repeating a call replaces the earlier alert rather than adding another.
 */
package com.telrivik.skitracks.notification

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import com.telrivik.skitracks.R
import com.telrivik.skitracks.recording.NotificationReceiver
import com.telrivik.skitracks.recording.RecordingController
import com.telrivik.skitracks.recording.RecordingState
import com.telrivik.skitracks.ui.main.MainActivity

class NotificationHelper(private val context: Context, private val activityRecorder: RecordingController) {
    private val notificationManager: NotificationManager

    init {
        // Assigned first because both channel creation and the STOPPED subscription below use it.
        notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from Android O on. On older versions the channel IDs passed to the
        // builders have no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels()
        }

        // A saved or cleared track leaves no recording notification that offers Resume
        activityRecorder.stateSubject.filter { it == RecordingState.STOPPED }.subscribe { notificationManager.cancel(203) }
    }

    /**
     * Creates the group before the two channels that refer to it, so system settings list them
     * together.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationChannels() {
        val channelGroup = NotificationChannelGroup(RECORDING_GROUP, context.getString(R.string.state_recording));

        // Low importance keeps the ongoing status quiet, while errors use high importance so they
        // can sound and appear as heads-up.
        val infoChannel = NotificationChannel(RECORDING_CHANNEL_ID, context.getString(R.string.notification_channel_recording_info), NotificationManager.IMPORTANCE_LOW)
        infoChannel.group = RECORDING_GROUP

        val errorChannel = NotificationChannel(RECORDING_ERROR_CHANNEL_ID, context.getString(R.string.notification_channel_recording_errors), NotificationManager.IMPORTANCE_HIGH)
        errorChannel.group = RECORDING_GROUP

        notificationManager.createNotificationChannelGroup(channelGroup)
        notificationManager.createNotificationChannels(listOf(infoChannel, errorChannel))
    }

    /**
     * STOPPED offers Start, PAUSED offers Resume, and any other state counts as recording and
     * offers Pause. Resume sends the same start action as Start, so NotificationReceiver cannot
     * tell them apart. The caller must post or attach the result itself.
     */
    fun buildNotification(state: RecordingState) : Notification {
        // Tapping opens MainActivity. Recent Android versions require an explicit mutability flag
        // such as FLAG_IMMUTABLE.
        val resultIntent = Intent(context, MainActivity::class.java)
        val contentIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE)

        val mBuilder = NotificationCompat.Builder(context, RECORDING_CHANNEL_ID)
        mBuilder.setSmallIcon(R.drawable.ic_stat_notify_tracking)                                             // Icon
        if (state == RecordingState.STOPPED) {
            mBuilder.setContentTitle(NOTIFICATION_TITLE_STOPPED)
            mBuilder.setContentText("Start a new recording" as CharSequence)

            // Setting both the package and an explicit component limits the broadcast to this
            // app's NotificationReceiver.
            val actionIntent = Intent("com.telrivik.skitracks.notif.startrecording")
            actionIntent.setPackage(context.packageName)
            actionIntent.component = ComponentName(context, NotificationReceiver::class.java)
            // All actions reuse request code 0 with the same flags, so an existing PendingIntent for the
            // same action is reused rather than a second one created.
            mBuilder.addAction(R.drawable.ic_menu_play, "Start", PendingIntent.getBroadcast(context, 0, actionIntent, PendingIntent.FLAG_IMMUTABLE))
        } else {
            // Shows the current track's name, which may be null; the nullable cast passes a null
            // name through.
            mBuilder.setContentText(activityRecorder.currentTrack.name as CharSequence?)
            if (state == RecordingState.PAUSED) {
                mBuilder.setContentTitle(NOTIFICATION_TITLE_PAUSED)

                val actionIntent = Intent("com.telrivik.skitracks.notif.startrecording")
                actionIntent.setPackage(context.packageName)
                actionIntent.component = ComponentName(context, NotificationReceiver::class.java)
                mBuilder.addAction(R.drawable.ic_menu_play, "Resume", PendingIntent.getBroadcast(context, 0, actionIntent, PendingIntent.FLAG_IMMUTABLE))
            } else {
                mBuilder.setContentTitle(NOTIFICATION_TITLE_RECORDING)

                val actionIntent = Intent("com.telrivik.skitracks.notif.pauserecording")
                actionIntent.setPackage(context.packageName)
                actionIntent.component = ComponentName(context, NotificationReceiver::class.java)
                mBuilder.addAction(R.drawable.ic_menu_pause, "Pause", PendingIntent.getBroadcast(context, 0, actionIntent, PendingIntent.FLAG_IMMUTABLE))
            }
        }

        // "service" is the value of NotificationCompat.CATEGORY_SERVICE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setCategory("service")
        }
        mBuilder.setContentIntent(contentIntent)                                                                  // Contentintent
        // Ongoing and never auto-cancelled, so the user cannot swipe it away and tapping it leaves
        // it shown.
        mBuilder.setOngoing(true)                                                                           // Ongoing notif
        mBuilder.setAutoCancel(false)                                                                          // Auto-cancel
        // 1 is VISIBILITY_PUBLIC, so full content shows on the lock screen. Priority 0 is
        // PRIORITY_DEFAULT, which devices before O use in place of channel importance.
        mBuilder.setVisibility(1)
        mBuilder.setPriority(0)

        return mBuilder.build()
    }

    /**
     * Uses its own ID and request code 342, separate from the GPS alert's, so both alerts can show
     * at once with separate tap intents.
     */
    fun showBatteryStoppedNotification() {
        val mBuilder = NotificationCompat.Builder(context, RECORDING_ERROR_CHANNEL_ID)
        mBuilder.setContentText(context.resources.getString(R.string.tracking_battery_stopped_notif) as CharSequence)
        mBuilder.setContentTitle(context.resources.getString(R.string.app_name))
        mBuilder.setSmallIcon(R.drawable.ic_stat_notify_error)
        mBuilder.setWhen(System.currentTimeMillis())
        val i = Intent(context, MainActivity::class.java)
        mBuilder.setContentIntent(PendingIntent.getActivity(context, 342, i, PendingIntent.FLAG_IMMUTABLE))
        // Priority 1 is PRIORITY_HIGH and defaults -1 is DEFAULT_ALL (sound, vibration, lights) on
        // devices before O. On O and later the error channel's importance governs.
        mBuilder.setPriority(1)
        mBuilder.setDefaults(-1)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setCategory("err")
        }

        notificationManager.notify(NOTIFICATION_ERROR_ID, mBuilder.build())
    }

    /**
     * Same layout as the battery alert but with its own ID and request code 217. Calling it again
     * replaces the GPS alert already shown.
     */
    fun showGpsDisabledNotification() {
        val mBuilder = NotificationCompat.Builder(context, RECORDING_ERROR_CHANNEL_ID)
        mBuilder.setContentText(context.resources.getString(R.string.gps_provider_disabled_notif) as CharSequence)
        mBuilder.setContentTitle(context.resources.getString(R.string.app_name))
        mBuilder.setSmallIcon(R.drawable.ic_stat_notify_error)
        mBuilder.setWhen(System.currentTimeMillis())
        val i = Intent(context, MainActivity::class.java)
        mBuilder.setContentIntent(PendingIntent.getActivity(context, 217, i, PendingIntent.FLAG_IMMUTABLE))
        mBuilder.setPriority(1)
        mBuilder.setDefaults(-1)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setCategory("err")
        }

        notificationManager.notify(NOTIFICATION_ERROR_GPS_ID, mBuilder.build())
    }

    /**
     * Tapping opens the system location settings. timeSinceLastLocation fills the prompt's format
     * placeholder, so that resource's specifier must accept an Int or String.format throws.
     */
    fun showNoLocationNotification(timeSinceLastLocation: Int) {
        val i = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        val settingsIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_IMMUTABLE)

        val mBuilder = NotificationCompat.Builder(context, RECORDING_ERROR_CHANNEL_ID)
        mBuilder.setSmallIcon(R.drawable.ic_stat_notify_error)
        mBuilder.setContentTitle(context.getString(R.string.gps_issue))
        mBuilder.setContentIntent(settingsIntent)
        mBuilder.setDefaults(-1)
        mBuilder.setPriority(1)

        // BigTextStyle lets the longer prompt expand past one line.
        val s = NotificationCompat.BigTextStyle()
        s.bigText(String.format(context.getString(R.string.no_location_two_minutes_prompt), timeSinceLastLocation))
        mBuilder.setStyle(s)
        mBuilder.setVisibility(1)

        // Not ongoing, and reposting under the same ID replaces the earlier prompt. It stays until
        // the user dismisses it or cancelNoLocationNotification runs.
        notificationManager.notify(NOTIFICATION_NO_LOCATION_ID, mBuilder.build())
    }

    /**
     * Removes only the no-location alert; the battery and GPS alerts use other IDs and stay shown.
     */
    fun cancelNoLocationNotification() {
        notificationManager.cancel(NOTIFICATION_NO_LOCATION_ID)
    }

    /**
     * Titles are fixed English strings, not resources. The three alert IDs must stay distinct from
     * each other, or posting one alert would replace another.
     */
    companion object {
        // Notifications
        private val NOTIFICATION_TITLE_RECORDING = "Ski Tracks - Recording"
        private val NOTIFICATION_TITLE_PAUSED = "Ski Tracks - Paused"
        private val NOTIFICATION_TITLE_STOPPED = "Ski Tracks - Stopped"
        private val NOTIFICATION_ERROR_ID = 294
        private val NOTIFICATION_ERROR_GPS_ID = 147
        private val NOTIFICATION_NO_LOCATION_ID = 293

        private val RECORDING_GROUP = "recording"
        /**
         * Group and channel IDs are separate namespaces, so both can be "recording". Changing a
         * channel ID registers a new channel and leaves the old one, with the user's settings,
         * behind.
         */
        private val RECORDING_CHANNEL_ID = "recording"
        private val RECORDING_ERROR_CHANNEL_ID = "recording_errors"
    }
}
