/*
 * Callbacks for meditation events (click, selection, progress and download state change), where
 * progress and download changes also carry an integer position.
 */
package com.selmevel.rainonleaves.ui.meditations.meditations.listener

import com.selmevel.rainonleaves.database.EntityModels.Meditations

interface MeditationListener {
    fun onMeditationClick(meditation: Meditations)
    fun onMeditationProgress(meditation: Meditations, position: Int)
    fun onDownloadStateChanged(meditation: Meditations, downloadState: String, position: Int)
    fun onMeditationSelected(meditation: Meditations)
}
