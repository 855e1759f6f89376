/*
 * Room entity and Gson model for one category row. Each property maps to a column and JSON key of
 * the same name, and categoryId is the primary key. Position orders the rows in CategoryDao reads.
 * The four background_image fields default to empty strings, and the class is Serializable. Both
 * secondary constructors build an all-empty category with blank strings, position 0 and status
 * false.
 */
package com.selmevel.rainonleaves.database.EntityModels

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * The table name is lowercase while the CategoryDao queries write Categories. SQLite matches table
 * names case-insensitively, so both name the same table.
 */
@Entity(tableName = "categories")
data class Categories (
    @SerializedName("categoryId")
    @ColumnInfo(name = "categoryId")
    @PrimaryKey
    var categoryId: String,
    @SerializedName("created")
    @ColumnInfo(name = "created")
    var created: String,
    @SerializedName("description")
    @ColumnInfo(name = "description")
    var description: String,
    @SerializedName("name")
    @ColumnInfo(name = "name")
    var name: String,
    @SerializedName("position")
    @ColumnInfo(name = "position")
    var position: Int,
    @SerializedName("updated")
    @ColumnInfo(name = "updated")
    var updated: String,

    @SerializedName("background_image_hdpi")
    @ColumnInfo(name = "background_image_hdpi")
    var background_image_hdpi: String = "",
    @SerializedName("background_image_xhdpi")
    @ColumnInfo(name = "background_image_xhdpi")
    var background_image_xhdpi: String = "",
    @SerializedName("background_image_xxhdpi")
    @ColumnInfo(name = "background_image_xxhdpi")
    var background_image_xxhdpi: String = "",
    @SerializedName("background_image_xxxhdpi")
    @ColumnInfo(name = "background_image_xxxhdpi")
    var background_image_xxxhdpi: String = "",
    @SerializedName("status")
    @ColumnInfo(name = "status")
    var status: Boolean

) : Serializable {

    // The arguments are not used; this creates an empty category.
    constructor(
        name: String,
        created: String,
        description: String,
        categoryId: String,
        position: Int,
        updated: String,
        status: Boolean

    ) : this(
        "", "", "",
        "", 0, "", "", "", "",
        "", false

    )

    /**
     * This gives Gson a no-argument constructor, so deserialization starts from these empty
     * defaults before fields are filled.
     */
    constructor()
            : this(
        "", "", "",
        "", 0, "", "", "", "",
        "", false
    )
}
