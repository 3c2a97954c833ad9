/*
 * Marks the track list presenter as a receiver of session lifecycle callbacks.
 */
package com.telrivik.skitracks.history.tracklist;

import com.telrivik.skitracks.SessionCallbacks;

public interface TrackPicker extends SessionCallbacks {
}
