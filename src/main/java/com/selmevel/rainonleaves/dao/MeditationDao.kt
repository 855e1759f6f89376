/*
 * Room access to the Meditations table. It has bulk and single inserts that replace conflicting
 * rows, plus a name-sorted list and a row count for one category name.
 */
package com.selmevel.rainonleaves.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.selmevel.rainonleaves.database.EntityModels.Meditations

@Dao
interface MeditationDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertMeditations(meditations: List<Meditations?>?)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertMeditation(meditations: Meditations)

    /**
     * This is sorted by meditationName; a category name with no rows gives an empty list.
     */
    @Query("SELECT * FROM Meditations where `meditation_category_name`  =:keyword ORDER BY `meditationName` ASC")
    fun getMeditations(keyword: String): List<Meditations>?

    @Query("SELECT COUNT(*) from Meditations WHERE `meditation_category_name` = :keyword")
    fun countMeditations(keyword: String?): Int


}
