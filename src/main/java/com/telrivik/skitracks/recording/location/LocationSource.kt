/*
 * Base for location producers. It tracks only a stopped or running flag, which subclasses keep
 * correct by calling super in start and stop, and isRunning reports that flag. Produced locations
 * go to the listener given at construction.
 */
package com.telrivik.skitracks.recording.location

import com.telrivik.skitracks.dataobjects.CCTrackLocation

/**
 *
 * A LocationSource is any class that supports producing CCTrackLocation objects,
 * and passing them to a Listener.
 *
 */
abstract class LocationSource(protected val listener: LocationSourceListener) {

    interface LocationSourceListener {
        fun onLocation(location: CCTrackLocation)
    }

    protected enum class SourceState {
        STOPPED, RUNNING
    }

    /**
     * Starts STOPPED, so a new source reports not running until start is called.
     */
    private var state: SourceState = SourceState.STOPPED

    val isRunning: Boolean
        get() {
            when (state) {
                SourceState.RUNNING -> return true
                SourceState.STOPPED -> return false
            }
        }

    open fun stop() {
        state = SourceState.STOPPED
    }

    open fun start(sessionId: Int?) {
        state = SourceState.RUNNING
    }

}
