package com.selmevel.rainonleaves.ui.wallpaper

import com.selmevel.rainonleaves.database.EntityModels.Wallpapers

/**
 * Reports from the wallpaper UI to its host; position travels with the selected Wallpapers item.
 */
interface WallpaperCallbacks {
    fun onWallpaperSelected(wallpapers: Wallpapers, position: Int)
    fun showPurchaseDialog(title: String, message: String, action: String)
    fun setLoading(isLoading: Boolean)
    fun showError(message: String)
    fun hideDialog()
    fun showProgressNotice(title: String, message: String, progress: Int)
}
