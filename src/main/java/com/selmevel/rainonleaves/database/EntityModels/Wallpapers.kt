/*
 * Holds one wallpaper entry: its sound and image URLs for each screen density, its local file
 * paths, and its playback and download state. The annotations give the JSON key names Gson uses
 * for each field. Extension functions pick the image URL for the device's density and read
 * download and price state.
 */
package com.selmevel.rainonleaves.database.EntityModels

import android.content.Context
import com.google.gson.annotations.SerializedName
import com.selmevel.rainonleaves.broadcast.DensityManager
import com.selmevel.rainonleaves.broadcast.DensityManager.Companion.DensityBucket
import java.io.Serializable

/**
 * The JSON key "wallpaperId" maps to wallpapersId. isBuffering and downloadInProgress have no
 * annotation, so Gson uses their property names as keys.
 */
data class Wallpapers(
    @SerializedName("wallpaperId") var wallpapersId: String,
    @SerializedName("categoryId") var categoryId: String,
    @SerializedName("name") var name: String,
    @SerializedName("soundUrlM4a") var soundUrlM4a: String,
    @SerializedName("soundUrlOgg") var soundUrlOgg: String,
    @SerializedName("wallpaperUrlhdpi") var wallpaperUrlhdpi: String,
    @SerializedName("wallpaperUrlxhdpi") var wallpaperUrlxhdpi: String,
    @SerializedName("wallpaperUrlxxhdpi") var wallpaperUrlxxhdpi: String,
    @SerializedName("wallpaperUrlxxxhdpi") var wallpaperUrlxxxhdpi: String,

    @SerializedName("localPathSound") var localPathSound: String = "",
    @SerializedName("localPathWallpaper") var localPathWallpaper: String = "",
    @SerializedName("type") var type: String,
    @SerializedName("price") var price: Float,
    @SerializedName("isPlaying") var isPlaying: Boolean = false,
    var isBuffering:Boolean = false,
    var downloadInProgress:Boolean = false,
    @SerializedName("seekbarProgress") var seekbarProgress: Int = 50,
    @SerializedName("isSeekbarShown") var isSeekbarShown: Boolean = false,
    @SerializedName("status") var status: Boolean,

    ) : Serializable {

    // The arguments are ignored; this always builds an empty entry of type "WALLPAPER".
    constructor(
        name: String,
        wallpapersId: String,
        isPlaying: Boolean,
        soundUrlOgg: String,
        soundUrlM4a: String,
        seekbarProgress: Int,
        localPathSound: String,
        isBuffering: Boolean,
        downloadInProgress: Boolean,
        isSeekbarShown: Boolean,
        status: Boolean,
        categoryId: String,
        wallpaperUrlhdpi: String,
        wallpaperUrlxhdpi: String,
        wallpaperUrlxxhdpi: String,
        wallpaperUrlxxxhdpi: String,
        localPathWallpaper: String,
        price: Nothing?,
        type: String,
        position: Int
    ) : this("", "", "", "", "", "", "", "", "", "", "", "WALLPAPER", 0f, false, false, false, 50, false, false)

    /**
     * Every string is empty, including type, and price is 0f, so isDownloaded() and isPaid() both
     * return false for this entry.
     */
    constructor() : this("", "", "", "", "", "", "", "", "", "", "", "", 0f, status = false)
}


fun Wallpapers.imagePerDPI(context: Context): String {
    // The bucket comes from DensityManager.detectDensity. Any bucket not listed here, such as a
    // lower density, yields an empty string rather than a fallback URL.
    return when (DensityManager.detectDensity(context)) {
        DensityBucket.hdpi -> {
            wallpaperUrlhdpi
        }
        DensityBucket.xhdpi -> {
            // For example, an xhdpi device gets wallpaperUrlxhdpi, even if that string is empty
            // while other densities are filled.
            wallpaperUrlxhdpi
        }
        DensityBucket.xxhdpi -> {
            wallpaperUrlxxhdpi
        }
        DensityBucket.xxxhdpi -> {
            wallpaperUrlxxxhdpi
        }
        else -> ""
    }
}

fun Wallpapers.isDownloaded(): Boolean {
    // Both paths must be set; a stored sound without a stored image counts as not downloaded.
    return this.localPathSound != "" && this.localPathWallpaper != ""
}

fun Wallpapers.isPaid(): Boolean {
    // Only a strictly positive price counts as paid, so 0f and any negative price are treated as
    // free.
    return this.price > 0f
}
