package com.telrivik.skitracks.ui.history.map.playback

/**
 * Marker type with no members; implementations only tag a class.
 */
interface PlaybackMarker
