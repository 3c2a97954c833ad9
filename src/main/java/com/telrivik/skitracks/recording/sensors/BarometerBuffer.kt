package com.telrivik.skitracks.recording.sensors

/**
 * Collects readings until they span windowMillis, then reports one averaged value per window
 * through processedSensorOutput.
 */
class BarometerBuffer(private val windowMillis: Long, private val processedSensorOutput: (BufferBarometerValue) -> Unit) {

    data class BufferBarometerValue(val time: Long, val pressure: Float, val altitude: Float, val accuracy: Int)

    private var buffer = mutableListOf<BufferBarometerValue>()

    /**
     * Maintain a configurable window of sensor readings and call a function with the average over that window.
     */
    fun addBarometerValue(barometerValue: BufferBarometerValue) {
        buffer.add(barometerValue)

        // Can't average a single metric, so only start using it once we have the minimum value
        val timeDiff = buffer.last().time - buffer.first().time
        if (timeDiff < windowMillis) {
            return
        }

        // Detect a gap in the middle of our window - reject all and use the most recent
        // reading as the start of our new window.
        if (timeDiff >= (2 * windowMillis)) {
            buffer = mutableListOf(buffer.last())
            return
        }

        // Execute the output function
        val avgTime = buffer.first().time + (windowMillis / 2) // Midpoint of our time window
        // Averages cover every reading except the most recent one
        val pressureAvg = buffer.subList(0, buffer.lastIndex).map { it.pressure }.sum() / (buffer.size - 1)
        val altitudeAvg = buffer.subList(0, buffer.lastIndex).map { it.altitude }.sum() / (buffer.size - 1)
        /**
         * Accuracy is averaged as a float and then truncated, so 2 and 3 give 2.
         */
        val accuracyAvg = (buffer.subList(0, buffer.lastIndex).map { it.accuracy.toFloat() }.sum() / (buffer.size - 1)).toInt()

        processedSensorOutput(BufferBarometerValue(avgTime, pressureAvg, altitudeAvg, accuracyAvg))
        
        // Reset the buffer, but keep the last sensor reading so the gap of
        // time between readings falls on the window boundary and not on the average.
        buffer = mutableListOf(buffer.last())
    }

    /**
     * Remove any values currently buffered.
     */
    fun clear() {
        buffer.clear()
    }

}
