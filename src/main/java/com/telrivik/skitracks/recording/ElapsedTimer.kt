package com.telrivik.skitracks.recording

import app.util.toSeconds
import java.util.Date

/** Sums discrete intervals into a total elapsed time. */
class ElapsedTimer(elapsedSeconds: Double = 0.0, startTime: Date? = null) {

    var elapsedSeconds: Double = elapsedSeconds
        private set

    var startTime: Date? = startTime
        private set

    /** Begin measuring an interval. No-op if already running. */
    fun start(at: Date?) {
        // A second start while running keeps the original start time, so the interval is not
        // shortened.
        if (startTime == null) {
            startTime = at
        }
    }

    /** Stop measuring and add the interval to elapsedSeconds. No-op if not running. */
    fun stop(at: Date) {
        val start = startTime ?: return
        // Converts the millisecond gap between the two dates with toSeconds; an earlier `at` would
        // reduce the total.
        elapsedSeconds += (at.time - start.time).toSeconds()
        startTime = null
    }

    /** Elapsed time as of `at` — the accumulated total plus the current in-flight
     *  interval if the timer is running. Pure: does not mutate state. */
    fun elapsedAt(at: Date): Double {
        // When not running, only the accumulated total is returned.
        val start = startTime ?: return elapsedSeconds
        return elapsedSeconds + (at.time - start.time).toSeconds()
    }

    /** Reset to a fresh, not-running 0.0 state. */
    fun reset() {
        startTime = null
        elapsedSeconds = 0.0
    }
}
