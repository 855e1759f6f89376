/*
 * Lets playback code tell its listener that playback has stopped.
 */
package com.selmevel.rainonleaves.callback

interface PlaybackCallbacks {
    fun onPlaybackStopped()
}
