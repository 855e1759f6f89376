/*
 * Holds one music entry's remote m4a and ogg sources, local file paths, price and player UI state,
 * with extension checks for whether it counts as downloaded or paid.
 */
package com.selmevel.rainonleaves.database.EntityModels

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Musics(
    @SerializedName("categoryId") var categoryId: String,
    @SerializedName("name") var name: String,
    @SerializedName("soundUrlM4a") var soundUrlM4a: String,
    @SerializedName("soundUrlOgg") var soundUrlOgg: String,
    @SerializedName("localPathSound") var localPathSound: String="",
    @SerializedName("localPathWallpaper") var localPathWallpaper: String="",
    @SerializedName("status") var status: Boolean,
    @SerializedName("price") var price: Float,
    @SerializedName("isPlaying") var isPlaying: Boolean=false,
    @SerializedName("seekbarProgress") var seekbarProgress: Int=50,
    @SerializedName("isSeekbarShown") var isSeekbarShown: Boolean=false,
    var isBuffering:Boolean=false,
    var isDownloading:Boolean=false,
    var isRewarded:Boolean=false) : Serializable {

    /**
     * Builds an empty entry with status false and price 0f, so isPaid returns false for it.
     */
    constructor() : this("", "", "", "", "", "", false, 0f)

    // Two entries are the same when they share a category id
    override fun equals(obj: Any?): Boolean {
        return when (obj) {
            is Musics -> categoryId == obj.categoryId
            else -> false
        }
    }

    /**
     * Hashes only categoryId, matching equals, so equal entries share a hash.
     */
    override fun hashCode(): Int {
        return categoryId.hashCode()+27
    }
}

/**
 * A rewarded entry counts as downloaded even without a local sound path.
 */
fun Musics.isDownloaded(): Boolean {
    return isRewarded ||
        localPathSound != "" && localPathSound != null
}

/**
 * Any positive price, such as 0.99f, marks the entry as paid.
 */
fun Musics.isPaid(): Boolean {
    return price>0.0
}
