package com.telrivik.skitracks.ui.history.map.playback

/**
 * A playback controller whose trim range is set by location index.
 */
interface PlaybackMarker {
    fun setTrimIndices(startIndex: Int, endIndex: Int)
}
