/*
 * Keeps a shared clock whose time can run from a chosen base and at a chosen speed. `now` takes
 * the real time elapsed since `start`, multiplies it by `speed`, and adds the result to `offset`.
 * While `start` is null, `now` is just the real time. `setSpeed` moves the base to the current
 * shifted time before changing speed, so time stays continuous. `copyFrom` changes the shared
 * instance in place for every caller of `getClock`.
 */
package com.telrivik.skitracks.recording

import app.util.millis
import app.util.seconds
import java.util.Date

class Clock {
    /**
     * Base time that scaled elapsed time is added to; it is null after `reset`.
     */
    private var offset: Date? = null
    /**
     * Real time at which scaled counting began; while it is null, `applyOffset` returns its input
     * unchanged.
     */
    private var start: Date? = null
    private var speed: Double = 1.toDouble()

    val now: Date
        get() {
            return this.applyOffset(Date())
        }

    constructor(time: Date, offset: Date, speed: Double) {
        this.start = time
        this.offset = offset
        // With speed 1.0 this does nothing; any other speed moves `offset` and `start` to the
        // current instant.
        setSpeed(speed)
    }

    constructor() {
        reset()
    }

    private fun reset() {
        this.start = null
        this.offset = null
        setSpeed(1.0)
    }

    fun setSpeed(speed: Double) {
        // With speed 2, each real second after the rebase advances `now` by two seconds.
        if (speed != this.speed) {
            val newOffset = Date()
            this.offset = applyOffset(newOffset)
            this.start = newOffset
            this.speed = speed
        }
    }

    override fun toString(): String {
        return "Clock(offset=$offset, start=$start, speed=$speed)"
    }

    private fun applyOffset(date: Date): Date {
        var now = date
        val start = this.start
        if (start != null) {
            // `applyOffset` adds `(input - start)` scaled by `speed` to `offset`.
            val duration = (now.time - start.time).seconds * speed
            val offset = this.offset
            if (offset != null) {
                now = Date(offset.time + duration.millis)
            } else {
                now = Date(now.time + duration.millis)
            }
        }
        return now
    }

    fun copyFrom(clock: Clock) {
        this.offset = clock.offset
        this.start = clock.start
        // Start, offset and speed are copied as they are, so the copy keeps the source's time
        // without a rebase.
        this.speed = clock.speed
    }

    companion object {
        /**
         * A single process-wide instance; `RecordingController` reads its `now` for default pause
         * and start times.
         */
        private val instance = Clock()

        fun getClock() = instance
    }
}
