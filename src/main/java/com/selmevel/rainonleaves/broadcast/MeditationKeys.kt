/*
 * Holds the action name and extra keys for meditation progress, duration, null and completion
 * updates.
 */
package com.selmevel.rainonleaves.broadcast

object MeditationKeys {

    val updateProgressAction = "updateMeditationProgress"
    val progressKey = "meditationProgress"
    val durationKey = "meditationDuration"
    val ifNullKey = "ifMeditationIsNull"
    val isCompleteKey = "meditationIsComplete"
    val downloadCompleteKey = "meditationDowmloadComplete"
}
