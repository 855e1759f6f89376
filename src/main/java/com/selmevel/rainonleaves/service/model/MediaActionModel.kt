/*
 * A Serializable, Gson-annotated request naming the media category it targets, the playback action
 * and the music, wallpaper and meditation entities it carries. mediaAction is the only mutable
 * field, and reloadItem defaults to true when omitted from a Kotlin call.
 */
package com.selmevel.rainonleaves.service.model

import com.google.gson.annotations.SerializedName
import com.selmevel.rainonleaves.database.EntityModels.Meditations
import com.selmevel.rainonleaves.database.EntityModels.Musics
import com.selmevel.rainonleaves.database.EntityModels.Wallpapers
import java.io.Serializable

data class MediaActionModel(
    @SerializedName("categoryActions")
    val categoryActions: MediaCategory,
    @SerializedName("mediaAction")
    var mediaAction: MediaAction,
    @SerializedName("music")
    val music: Musics?,
    @SerializedName("wallpapers")
    val wallpapers: Wallpapers?,
    @SerializedName("meditation")
    val meditation: Meditations?,
    @SerializedName("reloadItem")
    val reloadItem: Boolean = true) : Serializable {

}
