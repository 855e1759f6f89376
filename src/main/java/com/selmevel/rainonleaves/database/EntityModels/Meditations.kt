/*
 * A serializable meditation record whose JSON keys are mapped through Gson annotations. It holds
 * remote audio and wallpaper URLs, local file paths and playback and download flags. Identity
 * depends only on meditationId. Extension functions derive the download state, the paid state and
 * the wallpaper URL for the screen's density bucket.
 */
package com.selmevel.rainonleaves.database.EntityModels

import android.content.Context
import com.google.gson.annotations.SerializedName
import com.selmevel.rainonleaves.broadcast.DensityManager
import com.selmevel.rainonleaves.broadcast.DensityManager.Companion.DensityBucket
import java.io.Serializable

data class Meditations(@SerializedName("meditationId") var meditationId: String,
                       @SerializedName("categoryId") var categoryId: String,
                       @SerializedName("categoryName") var categoryName: String,
                       @SerializedName("name") var name: String,
                       @SerializedName("position") var position: Int = 0,
                       @SerializedName("price") var price: Float,
                       @SerializedName("soundUrlOgg") var soundUrlOgg: String,
                       @SerializedName("status") var status: Boolean=false,
                       @SerializedName("time") var time: String,
                       @SerializedName("type") var type: String,
                       @SerializedName("wallpaperUrlxxxhdpi") var wallpaperUrlxxxhdpi: String = "",
                       @SerializedName("wallpaperUrlxxhdpi") var wallpaperUrlxxhdpi: String = "",
                       @SerializedName("wallpaperUrlxhdpi") var wallpaperUrlxhdpi: String = "",
                       @SerializedName("wallpaperUrlhdpi") var wallpaperUrlhdpi: String = "",
                       @SerializedName("localPathMeditation") var localPathMeditation: String,
                       @SerializedName("localPathMeditationWallpaper") var localPathMeditationWallpaper: String,
                       var isSelected: Boolean,
                       @SerializedName("isPlaying") var isPlaying: Boolean,
                       var isBuffering: Boolean,
                       var isRewarded: Boolean,
                       var downloadInProgress: Boolean,
                       var progress: Int):Serializable {

    // Fills every field with an empty string, zero or false, so an instance can be built without
    // arguments.
    constructor() : this("","","","",0,0.0f,"",
        false,"","","","","","","",
        "",false, false, false,false,false,0)

    // Two meditations are the same when their ids match
    override fun equals(other: Any?): Boolean {
        // Null or any non-Meditations value is never equal.
        if (other !is Meditations) {
            return false
        }

        val that = other
        // State such as progress, isPlaying or price is ignored, so two copies with different UI
        // state still compare equal.
        return this.meditationId.equals(that.meditationId)
    }

    override fun hashCode(): Int {
        // The hash comes only from meditationId, which keeps it consistent with equals; for
        // example, an id whose hash is 5 gives 9*3+5 = 32.
        var hash = 3
        hash = 9 * hash + this.meditationId.hashCode()
        return hash
    }
}
fun Meditations.audioProgress():Int = this.progress
fun Meditations.imagePerDPI(context: Context):String{
    // Any bucket other than the four listed returns an empty string, as does a URL that was left
    // at its default.
    return when(DensityManager.detectDensity(context)){
        DensityBucket.hdpi -> wallpaperUrlhdpi
        DensityBucket.xhdpi -> wallpaperUrlxhdpi
        DensityBucket.xxhdpi -> wallpaperUrlxxhdpi
        DensityBucket.xxxhdpi -> wallpaperUrlxxxhdpi
        else -> ""
    }
}

fun Meditations.isDownload():Boolean{
    // Only the stored path is checked; this does not confirm that the file exists.
    return !localPathMeditation.equals("")
}

fun Meditations.isPaid():Boolean{
    // A price of zero or less counts as free.
    return price>0.0
}
