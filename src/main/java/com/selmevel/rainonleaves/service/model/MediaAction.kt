/*
 * Commands for starting, pausing or stopping media playback.
 */
package com.selmevel.rainonleaves.service.model

enum class MediaAction {
    PLAY_MEDIA,
    PAUSE_MEDIA,
    STOP_MEDIA
}
