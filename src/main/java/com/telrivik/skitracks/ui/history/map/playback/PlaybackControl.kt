/*
 * Empty interface with no members, which PlaybackController implements.
 */
package com.telrivik.skitracks.ui.history.map.playback

interface PlaybackControl
