package com.selmevel.rainonleaves.ui.meditations.meditations.listener

import com.selmevel.rainonleaves.database.EntityModels.Meditations

/**
 * Callbacks for meditation item events; each one receives the Meditations it concerns.
 */
interface MeditationListener {
    fun onMeditationClick(meditation: Meditations)
    fun onMeditationProgress(meditation: Meditations, progress: Int)
    fun onMeditationNoteChanged(meditation: Meditations, note: String, position: Int)
    fun onMeditationLongClick(meditation: Meditations)
}
