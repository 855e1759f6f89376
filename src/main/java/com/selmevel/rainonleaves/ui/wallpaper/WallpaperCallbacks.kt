/*
 * Declares what a wallpaper list's host must handle: selection by position, a loading state,
 * stopping a preview, hiding the global stop, download state updates and logging.
 */
package com.selmevel.rainonleaves.ui.wallpaper

import com.selmevel.rainonleaves.database.EntityModels.Wallpapers

interface WallpaperCallbacks {
    fun onWallpaperSelected(wallpapers: Wallpapers, position: Int)
    fun logSoundSelection(state: String, audioId: String, audioName: String)
    fun setLoading(isLoading: Boolean)
    fun stopPreview(wallpapersId: String)
    fun hideGlobalStop()
    fun updateDownloadState(wallpapersId: String, state: String, position: Int)
}
