/*
 * Room access to Wallpapers. Its inserts replace conflicting rows, and it lists one categoryId's
 * wallpapers sorted by url.
 */
package com.selmevel.rainonleaves.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.selmevel.rainonleaves.database.EntityModels.Wallpapers

@Dao
interface WallpaperDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertWallpapers(wallpapers: List<Wallpapers?>?)

    /**
     * A null categoryName binds as NULL, and = NULL matches nothing, so the result is an empty
     * list.
     */
    @Query("SELECT * FROM Wallpapers where `categoryId`  =:categoryName ORDER BY `url` ASC")
    fun getWallpapers(categoryName: String?): List<Wallpapers>?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertWallpaper(wallpapers: Wallpapers?)

}
