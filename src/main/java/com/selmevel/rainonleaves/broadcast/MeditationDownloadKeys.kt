/*
 * Groups the string keys used to tag meditation download and playback progress data.
 */
package com.selmevel.rainonleaves.broadcast

object MeditationDownloadKeys {

    val exoPlayerKey = "meditationExo"
    val downloadProgressKey = "meditationDownloadProgress"
    val downloadCompleteKey = "meditationDownloadComplete"
    val progressKey = "meditationProgress"
}
