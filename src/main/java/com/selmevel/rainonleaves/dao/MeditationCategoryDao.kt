/*
 * Room access to Meditation_Categories. It reads every row sorted by meditation_category_Name and
 * inserts one row, replacing any row it conflicts with.
 */
package com.selmevel.rainonleaves.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.selmevel.rainonleaves.database.EntityModels.Meditation_Categories

@Dao
interface MeditationCategoryDao {
    @Query("SELECT * FROM Meditation_Categories ORDER BY `meditation_category_Name` ASC")
    fun getAllMeditationCategories(): List<Meditation_Categories>?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertMeditationCategory(meditationCategories: Meditation_Categories?)

}
