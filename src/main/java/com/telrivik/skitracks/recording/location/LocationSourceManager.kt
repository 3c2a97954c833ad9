package com.telrivik.skitracks.recording.location

import android.content.Intent
import com.telrivik.skitracks.CoreApplication
import com.telrivik.skitracks.dataobjects.CCTrackLocation
import com.telrivik.skitracks.database.RawDataRecorder
import com.telrivik.skitracks.recording.LocationTrackingService
import com.telrivik.skitracks.recording.replay.LocationReplayer
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import org.joda.time.DateTime
import timber.log.Timber

/**
 *
 * Manage pluggable source of CCTrackLocation output: the default source,
 * or a replay of a given list of locations.
 *
 */
class LocationSourceManager : LocationSource.LocationSourceListener {

    // Publish every location
    private val locationSubject: PublishSubject<CCTrackLocation> = PublishSubject.create()
    /**
     * Exposes the subject read-only; subscribers get only locations sent after they subscribe.
     */
    val locations: Observable<CCTrackLocation> = locationSubject

    // Active Source
    var source: LocationSource = RawDataRecorder(this)
        private set

    // Store the last location
    var lastLocation: CCTrackLocation? = null
        private set

    val isRunning: Boolean
        get() = source.isRunning

    fun start(sessionId: Int?) {
        // The source must start before the service so that it is running once the service comes
        // up.
        source.start(sessionId)

        // Start the recording service
        CoreApplication.getAppContext().startService(serviceIntent())
    }

    fun stop() {
        source.stop()

        // Stop Recording Service
        CoreApplication.getAppContext().stopService(serviceIntent())
    }

    // Handle location from current source
    override fun onLocation(location: CCTrackLocation) {
        locationSubject.onNext(location)
        lastLocation = location
    }

    private fun serviceIntent(): Intent {
        val i = Intent(CoreApplication.getAppContext(), LocationTrackingService::class.java)
        // The timestamp makes each intent's sender value different.
        i.putExtra("sender", "LocationTrackService: ${DateTime.now()}")
        return i
    }

    fun useReplaySource(locations: List<CCTrackLocation>) {
        // A running source is kept: switching is refused while recording.
        if (source.isRunning) {
            Timber.w("Cannot switch location sources whilst running")
            return
        }

        source = LocationReplayer(this, locations)
    }

    companion object {
        /**
         * Example: accuracy 10 lowers current by 1, 20 lowers it by 2, and 30 or worse always
         * gives 1, whatever current is.
         */
        fun adjustForAccuracy(location: CCTrackLocation, current: Int): Int {
            return when{
                location.horizontalAccuracy <= 5 -> current
                location.horizontalAccuracy < 15 -> current - 1
                location.horizontalAccuracy < 30 -> current - 2
                else -> 1
            }
        }
    }
}
