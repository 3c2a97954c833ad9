/*
 * Turns incoming location fixes and barometer events into track locations for the listener, and
 * can also log every raw reading to a CSV file. Fixes enter through handleLocation, which filters
 * them by accuracy, time order, acceleration and speed consistency before recordSample; barometer
 * events arrive through EventBus and also reach recordSample. Until the first barometer event,
 * fixes are smoothed by AltitudeSmoother and passed straight on; after it, fixes and buffered
 * pressure readings go to a lazily built BarometerCorrector, whose output reaches the same
 * listener. start() sets the track id used in the raw file name and registers for events, so it
 * must run before recording; stop() closes the file and resets the pipeline.
 */
package com.telrivik.skitracks.database

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import com.telrivik.skitracks.CoreApplication
import com.telrivik.skitracks.R
import com.telrivik.skitracks.SkiTracksApplication
import com.telrivik.skitracks.dataobjects.CCTrackLocation
import com.telrivik.skitracks.recording.location.LocationSource
import com.telrivik.skitracks.recording.location.LocationSource.LocationSourceListener
import com.telrivik.skitracks.recording.altitude.AltitudeSmoother
import com.telrivik.skitracks.recording.altitude.BarometerCorrector
import com.telrivik.skitracks.recording.sensors.BarometerBuffer
import com.telrivik.skitracks.recording.sensors.BarometerValue
import com.telrivik.skitracks.recording.sensors.Sensor2
import com.telrivik.skitracks.recording.sensors.SensorType
import com.telrivik.skitracks.utils.AppPreferences
import com.telrivik.skitracks.utils.GeoUtils
import com.telrivik.skitracks.utils.common.toTrackLocation
import io.reactivex.subjects.PublishSubject
import timber.log.Timber
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class RawDataRecorder(listener: LocationSourceListener) : LocationSource(listener) {
    init {
        // Location subject is created but never stored
        PublishSubject.create<Location>()
    }

    private var trackId: Int? = null

    @Volatile
    private var rawWriter: BufferedWriter? = null
    /**
     * Built on the first raw line of a recording and kept in rawWriter, which stop() flushes,
     * closes and clears.
     */
    private val rawDataWriter: BufferedWriter get() = rawWriter ?: run {
        var writer: BufferedWriter

        val rawDir = (CoreApplication.getAppContext() as SkiTracksApplication).rawDir

        Timber.d("Creating raw file at: $rawDir")
        File(rawDir).mkdirs()

        try {
            // The name is rawDir/<trackId>_<ISO timestamp>.csv, opened in append mode. trackId!!
            // means a raw line can only be written between start() and stop(), since stop() clears
            // the id.
            val filename = rawDir + File.separator + trackId!! + "_" + DateTime.now().toString() + ".csv"
            writer = BufferedWriter(FileWriter(File(filename), true))
        } catch (e: IOException) {
            Timber.w("Failed to create new file writer.")
            throw e
        }

        writer.also { rawWriter = it }
    }
    private var lastLocation: Location? = null
    @Volatile
    private var trackRecorder: BarometerCorrector? = null
    private var useTrackRecorder: Boolean = false
    /**
     * Buffered values carry millisecond times, and the callback turns them back into seconds for
     * the corrector: 12.5 s is stored as 12500 and rebuilt as 12500 / 1000.0 = 12.5. The callback
     * dereferences trackRecorder, which recordSample creates before it buffers any value.
     */
    private val barometerSampler = BarometerBuffer(2000) {
        trackRecorder!!.addBarometerReading(BarometerValue.Builder(it.time.toDouble() / 1000.0)
                .setPressure(it.pressure)
                .setAltitude(it.altitude)
                .setAccuracy(it.accuracy)
                .build())
    }
    private val locationFilter = AltitudeSmoother()

    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onSensorValueEvent(sensorValueEvent: Sensor2.ValueEvent) {
        val sensorValue = sensorValueEvent.value
        when (sensorValue.type) {
            // Once the barometer reports, fixes go through the barometric corrector
            SensorType.BAROMETER -> { useTrackRecorder = true; recordSample(sensorValue as BarometerValue, null) }
            else -> {}
        }
    }

    fun handleLocation(location: Location) {
        val prevLoc = lastLocation

        // Check if prevLoc ts and thisLoc ts are in order (old -> new)
        if (prevLoc != null) {
            // An out-of-order timestamp is only logged here. isValidFix then rejects the fix
            // because the time difference is not positive.
            if (prevLoc.time > location.time)
                Timber.e("Invalid Location Timestamps: prevLoc.ts (%d) > thisLoc.ts (%d)", prevLoc.time, location.time)
        }

        if (isValidFix(prevLoc, location)) {
            Timber.d("Valid location received")
            recordSample(null, location)
        }

        // lastLocation is updated even for rejected fixes, so the next fix is compared against the
        // latest one received, not the latest one accepted.
        lastLocation = location

    }

    override fun stop() {
        super.stop()
        // Clearing trackId ends raw writing, because the next file name needs it. start() sets it
        // again.
        trackId = null

        rawWriter?.let {
            try {
                it.flush()
                it.close()
                // rawWriter is cleared only if the flush and close succeed, so after an
                // IOException it keeps the old writer.
                rawWriter = null
            } catch (e: IOException) {
                Timber.e(e, "Failed to close raw data writer")
            }
        }
        // Unregistering first stops new barometer events from refilling the buffer or rebuilding
        // the corrector while the state is being reset.
        EventBus.getDefault().unregister(this)
        locationFilter.reset()
        barometerSampler.clear()
        trackRecorder = null
    }

    /**
     * Callers pass exactly one non-null argument: a barometer value from the event handler, or a
     * location from handleLocation.
     */
    @Synchronized
    private fun recordSample(barometerValue: BarometerValue?, location: Location?) {
        if (barometerValue == null && location == null) {
            return
        }

        // The corrector is built before any barometer value is buffered, because the
        // barometerSampler callback dereferences trackRecorder with !!.
        val recorder = getTrackRecorder()

        // Save either barometer or location reading to the raw file
        barometerValue?.let {
            // Record barometer reading if writing raw data
            if (AppPreferences.isRawDataOutputEnabled(CoreApplication.getAppContext())) {
                // Only the zone of this now() value is kept; withMillis swaps in the reading's own
                // time, so raw timestamps are written in UTC. Barometer times are in seconds, so
                // they are scaled to milliseconds.
                val dt = DateTime.now().withZone(DateTimeZone.UTC)
                val valueTime = dt.withMillis((it.time * 1000.0).toLong())
                // Barometer CSV row: time,baro,pressure,altitude.
                val line = StringBuilder()
                        .append(valueTime.toString())
                        .append(",baro,")
                        .append(it.pressure)
                        .append(",")
                        .append(it.altitude)
                        .toString()
                writeRawLine(line)
            }
            barometerSampler.addBarometerValue(BarometerBuffer.BufferBarometerValue(
                (it.time * 1000.0).toLong(),
                it.pressure,
                it.altitude,
                it.accuracy))
        } ?: location?.let { loc ->
            // Record gps reading if writing raw data
            if (AppPreferences.isRawDataOutputEnabled(CoreApplication.getAppContext())) {
                val dt = DateTime.now().withZone(DateTimeZone.UTC)
                val dtLocation = dt.withMillis(loc.time)
                // GPS CSV row: time,gps,lat,lon,alt,speed,bearing,accuracy,0.0.
                writeRawLine(dtLocation.toString() + ",gps," +
                        loc.latitude + "," +  // lat
                        loc.longitude + "," +  // lon
                        loc.altitude + "," +  // alt
                        loc.speed + "," +  // speed
                        loc.bearing + "," +  // bearing
                        loc.accuracy + "," +  // accuracy
                        "0.0") // vertical accuracy
            }
            if (useTrackRecorder) {
                recorder.addLocation(loc)
            } else {
                // This is the path before any barometer event: fixes are smoothed and sent on
                // directly, without the corrector.
                locationFilter.filter(loc).let {
                    listener.onLocation(it.toTrackLocation(0.0))
                }
            }
        }
    }

    private fun getTrackRecorder(): BarometerCorrector {
        return trackRecorder
                ?: BarometerCorrector(object : LocationSourceListener {
                    override fun onLocation(location: CCTrackLocation) {
                        listener.onLocation(location)
                    }
                }, SystemTimeSource())
                        .apply {
                            trackRecorder = this
                        }
    }

    private fun writeRawLine(line: String) {
        try {
            // The first call here creates the file lazily, so no file exists unless raw output is
            // enabled and a reading arrives.
            val writer = rawDataWriter
            writer.append(line)
            writer.newLine()
        } catch (e: IOException) {
            Timber.e(e, "Failed to write barometer data to raw data file")
        }

    }

    private fun isValidFix(prevLoc: Location?, thisLoc: Location): Boolean {
        // Only fixes whose accuracy value is below 40.0 pass; 40.0 or worse is rejected. The first
        // fix, with no prevLoc, passes on accuracy alone.
        if (thisLoc.accuracy < MIN_ACCURACY_THRESHOLD) {
            if (prevLoc != null) {
                val timeDiffMillis: Long = thisLoc.time - prevLoc.time
                val timeDiffSec = timeDiffMillis.toDouble() / 1000

                // Check if thisLoc occurs before prevLoc
                if (timeDiffSec <= 0) {
                    return false
                }

                // Acceleration Filter: Check if reported acceleration is within an acceptable range
                run {
                    val speedDiffMps = thisLoc.speed - prevLoc.speed

                    val mpsPerSecond = speedDiffMps / timeDiffSec
                    // Only increases are limited. With speed going from 5 to 20 m/s over 1 s, 15
                    // m/s² is more than 9.81 and the fix is rejected, while any slowdown passes.
                    if (mpsPerSecond > MAX_GPS_ACCELERATION) {
                        return false
                    }
                }

                // Velocity Filter: Check if the change in reported velocity matches the change in calculated velocity
                run {
                    val relDist = GeoUtils.distance(thisLoc, prevLoc, true)
                    val relVel = relDist / timeDiffSec

                    val thisVel = thisLoc.speed.toDouble()
                    val relVelDiff = thisVel - relVel
                    val relVelDiffPerSecond = relVelDiff / timeDiffSec
                    // Example: 10 m covered in 1 s gives 10 m/s; a reported speed of 25 m/s gives
                    // a difference of 15 per second, above 9.81, so the fix is rejected. A
                    // reported speed lower than the computed one always passes.
                    if (relVelDiffPerSecond > MAX_GPS_ACCELERATION) {
                        return false
                    }
                }
            }
            return true  // Accuracy filter passed
        }

        return false
    }

    override fun start(startTrackId: Int?) {
        super.start(startTrackId)
        // trackId is set before registering, so a barometer event arriving right after
        // registration already has an id for the raw file name.
        trackId = startTrackId
        EventBus.getDefault().register(this)
    }

    /**
     * Gives the corrector wall-clock time in milliseconds.
     */
    class SystemTimeSource : BarometerCorrector.TimeProvider {
        override fun getTimeMillis(): Long {
            return System.currentTimeMillis()
        }
    }

    companion object {

        /**
         * Used as the upper limit, in m/s², for both the acceleration filter and the velocity
         * filter in isValidFix.
         */
        private const val MAX_GPS_ACCELERATION = 9.81

        /**
         * Used as an upper bound despite its name: a fix is valid only if its accuracy is below
         * this value.
         */
        private const val MIN_ACCURACY_THRESHOLD = 40.0

        /**
         * Check if gps status is enabled on device.
         */
        fun isGpsEnabled(): Boolean {
            // Any exception from the provider check is logged and reported as false, so callers
            // treat it as GPS disabled.
            val lm = CoreApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // GPS status
            var gpsStatus = false
            try {
                gpsStatus = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
            } catch (e: Exception) {
                Timber.e(e, "Failed to see if gps provider was enabled")
            }

            return gpsStatus
        }

        fun showGpsDisabledDialog(context: Context) {
            Timber.e("Warning user: Location services disabled")
            val builder = AlertDialog.Builder(context)
            builder.setMessage(context.resources.getString(R.string.gps_disabled_prompt))
            builder.setPositiveButton(context.resources.getString(R.string.change_settings), GpsSettingsClickListener(context))
            // A null listener means Cancel only dismisses the dialog.
            builder.setNegativeButton(context.resources.getString(R.string.cancel), null)
            builder.show()
        }

        private class GpsSettingsClickListener(private val context: Context) : DialogInterface.OnClickListener {
            override fun onClick(dialogInterface: DialogInterface?, i: Int) {
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME)
                context.startActivity(intent)
            }
        }
    }
}
