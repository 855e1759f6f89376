/*
 * Declares what a music list's host must handle: track selection by list position, stopping
 * previews, logging choices, download state and player release.
 */
package com.selmevel.rainonleaves.callback

import com.selmevel.rainonleaves.database.EntityModels.Musics

interface MusicCallbacks {

    fun onMusicSelected(musics: Musics, position: Int)

    fun stopPreview(musicId: String)

    fun logSoundSelection(state: String, audioId: String, audioName: String)

    fun updateDownloadState(musicId: String, state: String, position: Int)

    fun releasePlayer()
}
