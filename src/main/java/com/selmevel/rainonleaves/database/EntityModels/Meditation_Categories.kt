/*
 * Models one meditation category as a Serializable data record whose fields Gson fills from JSON
 * keys of the same names, including four background image strings, one per screen density.
 */
package com.selmevel.rainonleaves.database.EntityModels

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Meditation_Categories(
    @SerializedName("categoryId")
    var categoryId: String,

    @SerializedName("position")
    var position: Int = 0,

    @SerializedName("time")
    var time: String,

    @SerializedName("status")
    var status: Boolean = false,

    @SerializedName("name")
    var name: String,

    @SerializedName("background_image_xxxhdpi")
    var background_image_xxxhdpi: String = "",

    @SerializedName("background_image_xxhdpi")
    var background_image_xxhdpi: String = "",

    @SerializedName("background_image_xhdpi")
    var background_image_xhdpi: String = "",

    @SerializedName("background_image_hdpi")
    var background_image_hdpi: String = "",
) : Serializable {
    /**
     * The no-argument constructor gives blank strings, position 0 and status false, so an instance
     * can exist before values are set.
     */
    constructor() : this("", 0, "", false, "", "", "", "", "")
}
