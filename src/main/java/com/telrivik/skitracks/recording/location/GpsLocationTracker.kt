/*
 * Runs GPS updates on a dedicated handler thread, passes every fix to the callback, and changes
 * the update distance to match the reported accuracy. The constructor subscribes to recorder state
 * and the high-res preference, then calls start; stop undoes all of this. While recording, one
 * handler holds a 60 s watchdog that every location resets. If no location arrives, it first
 * forces high resolution, and after a further 60 s it shows a no-location notification. Two
 * readings in a row under 10 m switch HIGH to 10 m filtering, and two over 10 m switch back,
 * unless the preference holds HIGH.
 */
package com.telrivik.skitracks.recording.location

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.location.GpsStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationProvider
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.preference.PreferenceManager
import androidx.core.location.GnssStatusCompat
import androidx.core.location.LocationManagerCompat
import com.telrivik.skitracks.notification.NotificationHelper
import com.telrivik.skitracks.recording.GpsPauseReceiver
import com.telrivik.skitracks.recording.RecordingController
import com.telrivik.skitracks.recording.RecordingState
import com.telrivik.skitracks.satellite.SatelliteCountReceiver
import com.telrivik.skitracks.utils.AppPreferences
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import timber.log.Timber

class GpsLocationTracker(private val context: Context,
                         private val activityRecorder: RecordingController,
                         private val notificationHelper: NotificationHelper,
                         private val listener: LocationCallback) : LocationListener, GpsStatus.Listener {

    /**
     * HIGH asks for every update with a 0 m minimum distance; TEN_METRES asks for updates only
     * after 10 m of movement.
     */
    enum class GpsResolution {
        HIGH, TEN_METRES
    }

    private var gpsFixActive: Boolean = false

    /**
     * Set once two consecutive readings under 10 m arrive at HIGH; cleared on degraded accuracy,
     * by the watchdog and by each start. It decides which accuracy test onLocationChanged applies.
     */
    private var accurateFixReached: Boolean = false

    /**
     * Receives every location as delivered, on locationThread, before any resolution handling.
     */
    interface LocationCallback {
        fun onLocation(location: Location)
    }

    /**
     * Looper thread that every location update request and the GNSS callback deliver to.
     */
    private val locationThread: HandlerThread = HandlerThread("LocationThread")

    private var locationManager: LocationManager? = null
    /**
     * Resolution last requested; the accuracy tests check it so that a switch only happens away
     * from the current one.
     */
    private var resolution: GpsResolution? = null
    private var lastLocation: Location? = null

    /**
     * Exists while recording and carries both the watchdog and the notify runnable, so removing
     * all of its messages cancels both.
     */
    private var handler: Handler? = null

    private val disposables = CompositeDisposable()

    /**
     * Mirrors the gps_high_res preference; when true, the adaptive logic never changes the
     * resolution.
     */
    private var highResEnabled: Boolean

    private val preferenceListener: OnSharedPreferenceChangeListener = GpsPreferenceListener()

    /**
     * Watchdog that runs 60 s after the last location or the recording start; the locationManager
     * check makes it do nothing after stop. Example: last fix at t=0 and none since. At 60 s it
     * requests HIGH and queues the notify runnable for 120 s. A location arriving before then
     * clears both through scheduleLowAccuracyCheck.
     */
    private val lowAccuracyCheck = Runnable {
        if (locationManager != null) {
            Timber.w("No location received for 1 minute. Waiting before notifying user. Switching to high res.")
            if (!highResEnabled) {
                requestHighRes()
            }
            accurateFixReached = false
            handler?.postDelayed(notifyUserRunnable, Integer.valueOf(1000 * 60).toLong())
        }
    }

    // GpsStatus listeners are refused from Android 12 on; GNSS start and stop reach onGpsStatusChanged,
    // and the satellite count comes from the GNSS status
    private val gnssCallback = object : GnssStatusCompat.Callback() {
        override fun onStarted() = onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED)
        override fun onStopped() = onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED)
        override fun onSatelliteStatusChanged(status: GnssStatusCompat) = SatelliteCountReceiver.broadcastSatelliteCount(
                context, status.satelliteCount, (0 until status.satelliteCount).count { status.usedInFix(it) })
    }

    /**
     * Second stage of the watchdog; it runs only if no location arrived in the 60 s after
     * lowAccuracyCheck.
     */
    private val notifyUserRunnable = Runnable {
        onNoLocationTimeout()
    }

    init {
        // Recording start arms the 60 s watchdog on a new handler; any other state drops the
        // handler and its pending runnables, so no notification fires while not recording.
        activityRecorder.stateSubject.subscribe {
            when (it) {
                RecordingState.RECORDING -> {
                    handler = Handler()
                    handler?.postDelayed(lowAccuracyCheck, Integer.valueOf(1000 * 60).toLong())
                }
                else -> if (handler != null) {
                    handler?.removeCallbacksAndMessages(null)
                    handler = null
                }
            }
        }.addTo(disposables)

        highResEnabled = AppPreferences.isHighResGpsEnabled(context)

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener)

        // start comes last so that highResEnabled and the preference listener are in place before
        // the first update arrives.
        start()
    }

    /**
     * Fed by the GNSS start and stop callbacks; the flag flips only on a real transition.
     */
    override fun onGpsStatusChanged(event: Int) {
        when {
            gpsFixActive && event == GpsStatus.GPS_EVENT_STOPPED -> gpsFixActive = false
            !gpsFixActive && event == GpsStatus.GPS_EVENT_STARTED -> gpsFixActive = true
        }
    }

    /**
     * Runs on locationThread. Cancelling first removes any no-location alert shown after a
     * silence.
     */
    override fun onLocationChanged(location: Location) {
        notificationHelper.cancelNoLocationNotification()
        Timber.d("GPS Location Received. Time[${location.time}] Lat[${location.latitude}] Lon[${location.longitude}]")

        location.let {
            listener.onLocation(location)

            // Switch to 10m updates after two readings in a row under 10m,
            // and back to high resolution after two readings in a row over 10m.
            if (locationManager != null) {
                scheduleLowAccuracyCheck() // GPS reading received, reset 60s timer
                // At most one switch per reading. When a fix is reached, or on the first reading
                // (where nothing happens because lastLocation is null), only degradation is
                // tested; otherwise only improvement is. Example at HIGH: 8 m then 6 m switches to
                // TEN_METRES; later, at TEN_METRES, 12 m then 15 m switches back to HIGH.
                when {
                    accurateFixReached || lastLocation == null -> if (lastLocation != null && isAccuracyDegraded(location)) {
                        accurateFixReached = false
                        if (!highResEnabled) setResolution(GpsResolution.HIGH)
                    }
                    isAccuracyImproved(location) -> {
                        accurateFixReached = true
                        if (!highResEnabled) setResolution(GpsResolution.TEN_METRES)
                    }
                }
            }

            // Stored after the checks, so each test compares the previous reading with this one.
            lastLocation = location
        }
    }

    override fun onProviderDisabled(provider: String?) {
        Timber.d("Provider disabled: %s", provider)

        when (provider) {
            LocationManager.GPS_PROVIDER -> {
                notificationHelper.showGpsDisabledNotification()
                GpsPauseReceiver.handleGpsDisabled(context)
                // This callback runs on locationThread, so the pause is posted to the main looper
                // instead of being run here.
                Handler(Looper.getMainLooper()).post { activityRecorder.pauseRecording() }
            }
        }
    }

    override fun onProviderEnabled(provider: String?) {
        Timber.d("Provider enabled: %s", provider)
    }

    private var lastGpsStatus: Int? = null

    /**
     * Each GPS status callback refreshes the satellite broadcast and keeps the newest status in
     * lastGpsStatus.
     */
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        when (provider) {
            LocationManager.GPS_PROVIDER -> {
                updateSatelliteCount()

                when (status)  {
                    LocationProvider.OUT_OF_SERVICE -> {
                        if (lastGpsStatus == null || lastGpsStatus != LocationProvider.OUT_OF_SERVICE) {
                            lastGpsStatus = LocationProvider.OUT_OF_SERVICE
                        }
                    }
                    LocationProvider.TEMPORARILY_UNAVAILABLE -> {
                        if (lastGpsStatus == null || lastGpsStatus != LocationProvider.TEMPORARILY_UNAVAILABLE) {
                            lastGpsStatus = LocationProvider.TEMPORARILY_UNAVAILABLE
                        }
                    }
                    LocationProvider.AVAILABLE -> {
                        if (lastGpsStatus == null || lastGpsStatus != LocationProvider.AVAILABLE) {
                            lastGpsStatus = LocationProvider.AVAILABLE
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears every pending runnable, so no further watchdog runs until the next location
     * reschedules one.
     */
    private fun onNoLocationTimeout() {
        handler?.removeCallbacksAndMessages(null)
        Timber.w("No location received for 2 minutes. Notifying user")
        notificationHelper.showNoLocationNotification(2)
    }

    /**
     * Removing all messages also cancels a pending notify runnable. Without a handler, one is
     * created; Handler() binds to the calling thread's looper, which is locationThread when called
     * from onLocationChanged.
     */
    private fun scheduleLowAccuracyCheck() {
        handler?.let {
            it.removeCallbacksAndMessages(null)
            it.postDelayed(lowAccuracyCheck, Integer.valueOf(1000 * 60).toLong())
        } ?: let {
            handler = Handler()
            handler?.postDelayed(lowAccuracyCheck, Integer.valueOf(1000 * 60).toLong())
        }
    }

    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    private fun updateSatelliteCount() {
        locationManager?.let {
            var totalSatellites = 0
            var fixedSatellites = 0

            val satellites = it.getGpsStatus(null)?.satellites ?: emptyList()

            satellites.forEach { sat ->
                if (sat.usedInFix()) fixedSatellites++
                totalSatellites++
            }

            SatelliteCountReceiver.broadcastSatelliteCount(context, totalSatellites, fixedSatellites)
        }
    }

    @SuppressLint("MissingPermission")
    private fun requestHighRes() {
        Timber.d("Switching GPS Res to High")
        locationManager?.removeUpdates(this)
        locationManager?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, this, locationThread.looper)
        resolution = GpsResolution.HIGH
    }

    @SuppressLint("MissingPermission")
    private fun requestTenMetres() {
        Timber.d("Switching GPS Res to 10m")
        locationManager?.removeUpdates(this)
        locationManager?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 10f, this, locationThread.looper)
        resolution = GpsResolution.TEN_METRES
    }

    private inner class GpsPreferenceListener : OnSharedPreferenceChangeListener {

        /**
         * Only the gps_high_res key is handled, and it reads as false if missing.
         */
        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
            if (key == "gps_high_res") {
                applyHighRes(sharedPreferences.getBoolean("gps_high_res", false))
            }
        }

        /**
         * The resolution changes here only while an accurate fix is held; otherwise only the flag
         * is stored, and onLocationChanged reads it on later readings.
         */
        private fun applyHighRes(enabled: Boolean) {
            highResEnabled = enabled
            if (accurateFixReached) {
                if (!enabled) {
                    setResolution(GpsResolution.TEN_METRES)
                }
                else if (enabled) {
                    setResolution(GpsResolution.HIGH)
                }
            }
        }
    }

    /**
     * Used by the adaptive logic and by the preference listener; any value other than HIGH
     * requests 10 m.
     */
    fun setResolution(res: GpsResolution) {
        if (res == GpsResolution.HIGH) {
            requestHighRes()
        }
        else {
            requestTenMetres()
        }
    }

    /**
     * Quits the thread, ends the state subscription, unregisters GNSS and location updates,
     * cancels timers and drops the preference listener. Nulling locationManager also stops the
     * watchdog and the resolution logic, both of which check it.
     */
    fun stop() {
        locationThread.quit()

        disposables.clear()

        locationManager?.let {
            LocationManagerCompat.unregisterGnssStatusCallback(it, gnssCallback)
            it.removeUpdates(this)
        }
        locationManager = null

        handler?.removeCallbacksAndMessages(null)
        handler = null

        // Remove Preference change listener
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener)
    }

    @SuppressLint("MissingPermission")
    fun start() {
        if (locationManager == null) {

            locationThread.start()

            locationManager = (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?).also {
                it?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, this, locationThread.looper)
                it?.let { lm -> LocationManagerCompat.registerGnssStatusCallback(lm, gnssCallback, Handler(locationThread.looper)) }
            }

            resolution = GpsResolution.HIGH
            accurateFixReached = false

            // Covers recording already being active when start runs, arming the 60 s watchdog on
            // the current handler or a new one.
            val justStarted = activityRecorder.stateSubject.value == RecordingState.RECORDING
            if (justStarted) {
                if (handler == null) handler = Handler()

                handler?.removeCallbacks(lowAccuracyCheck)
                handler?.postDelayed(lowAccuracyCheck, Integer.valueOf(1000 * 60).toLong())
            }
        }
    }

    /**
     * Both the previous and the current reading must be over 10 m while at TEN_METRES. For
     * example, 12 m then 15 m returns true, and 12 m then 9 m returns false. With no previous
     * reading the result is false.
     */
    private fun isAccuracyDegraded(location: Location): Boolean {
        lastLocation?.let {
            if (it.accuracy > 10 && location.accuracy > 10 && resolution == GpsResolution.TEN_METRES) {
                return true
            }
        }

        return false
    }

    /**
     * Mirror of isAccuracyDegraded: both readings must be under 10 m while at HIGH. A reading of
     * exactly 10 m counts for neither test, so it keeps the current resolution.
     */
    private fun isAccuracyImproved(location: Location): Boolean {
        lastLocation?.let {
            if (resolution == GpsResolution.HIGH && it.accuracy < 10 && location.accuracy < 10) {
                return true
            }
        }

        return false
    }

    companion object GpsTrackerCompanion {

    }
}
