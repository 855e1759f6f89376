/*
 * Room queries for the categories table, each read sorted by position. Rows can be looked up by
 * name or by categoryId, or listed as cached rows. The insert overwrites any row with the same
 * categoryId.
 */
package com.selmevel.rainonleaves.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.selmevel.rainonleaves.database.EntityModels.Categories

@Dao
interface CategoryDao {
    @Query("SELECT * FROM Categories WHERE `name` = :categoryName ORDER BY `position` ASC")
    fun getCategories(categoryName: String): List<Categories>?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertCategory(categories: Categories?)

    /**
     * This matches on categoryId, the primary key, so the list holds at most one row.
     */
    @Query("SELECT * FROM Categories WHERE `categoryId` = :name ORDER BY `position` ASC")
    fun getCategoriesByKey(name:String): List<Categories>?

    /**
     * The categories cached from an online load: every row except the one with this key.
     */
    @Query("SELECT * FROM Categories WHERE `categoryId` != :name ORDER BY `position` ASC")
    fun findCachedCategories(name: String): List<Categories>?

}
