package com.selmevel.rainonleaves.callback

import com.selmevel.rainonleaves.database.EntityModels.Musics

interface MusicCallbacks {

    fun onMusicSelected(musics: Musics, position: Int)

    fun showMusicError(message: String)

    fun showMusicInfo(title: String, message: String, musicId: String)

    /**
     * musicId is an Int here but a String in showMusicInfo; callers convert accordingly.
     */
    fun showMusicProgress(title: String, message: String, musicId: Int)

    fun clearMusicQueue()
}
