/*
 * Room access to the musics table. It lists every track, or only rows with isFavourite = 1, sorted
 * by audioName, and inserts or updates single rows.
 */
package com.selmevel.rainonleaves.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.selmevel.rainonleaves.database.EntityModels.Musics

@Dao
interface MusicDao {

    /**
     * Room returns an empty list, not null, when the table has no rows.
     */
    @Query("SELECT * FROM musics ORDER BY `audioName` ASC")
    fun getMusics(): List<Musics>?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertMusic(musics: Musics?)

    @Query("SELECT * FROM musics where `isFavourite` = 1 ORDER BY `audioName` ASC")
    fun getFavouriteMusics(): List<Musics>?

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateMusic(musics: Musics)

}
