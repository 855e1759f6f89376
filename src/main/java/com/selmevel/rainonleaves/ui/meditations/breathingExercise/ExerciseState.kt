/*
 * Modes of the breathing exercise; the activity starts in STOP.
 */
package com.selmevel.rainonleaves.ui.meditations.breathingExercise

enum class ExerciseState {
    STOP,
    START
}
