/*
 * Stopping a recording only sends the ski-run-completed broadcast, using the held context.
 */
package com.telrivik.skitracks.recording.lifecycle

import android.content.Context

class RecordingLifecycleController(private val context: Context) {

    fun stop() {
        SkiRunCompletedReceiver.sendBroadcast(context)
    }

}
