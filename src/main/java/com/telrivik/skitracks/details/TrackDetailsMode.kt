/*
 * Passed in intents by name and parsed with valueOf, so the constant names must stay stable.
 */
package com.telrivik.skitracks.details

/**
 * RECORDING edits the track being recorded (the main screen's edit action); HISTORY edits a stored
 * track from the history detail screen.
 */
enum class TrackDetailsMode {
    RECORDING,
    HISTORY
}
