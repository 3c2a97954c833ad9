/*
 * Recording lifecycle states that RecordingController publishes through `stateSubject`.
 */
package com.telrivik.skitracks.recording

enum class RecordingState { RECORDING, PAUSED, STOPPED }
