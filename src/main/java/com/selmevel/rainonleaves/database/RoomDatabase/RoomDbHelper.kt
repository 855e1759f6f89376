/*
 * Defines the app's Room database over five entity tables at schema version 5 and hands out one
 * shared instance of it. Room generates the implementation of the abstract class and of each DAO
 * property, so callers reach the tables only through getDatabase() and then a DAO. The first
 * getDatabase() call builds the database with three migrations registered, and Room chains them in
 * order, so a version 2 file is upgraded through 3 and 4 to 5. Main-thread queries are allowed, so
 * DAO calls don't have to be moved off the UI thread.
 */
package com.selmevel.rainonleaves.database.RoomDatabase

import androidx.room.RoomDatabase

import androidx.sqlite.db.SupportSQLiteDatabase

import com.selmevel.rainonleaves.MyApplication
import com.selmevel.rainonleaves.dao.CategoryDao
import com.selmevel.rainonleaves.dao.MeditationCategoryDao
import com.selmevel.rainonleaves.dao.MeditationDao
import com.selmevel.rainonleaves.dao.MusicDao
import com.selmevel.rainonleaves.dao.WallpaperDao
import com.selmevel.rainonleaves.database.EntityModels.Categories
import com.selmevel.rainonleaves.database.EntityModels.Meditation_Categories
import com.selmevel.rainonleaves.database.EntityModels.Meditations
import com.selmevel.rainonleaves.database.EntityModels.Musics
import com.selmevel.rainonleaves.database.EntityModels.Wallpapers

/**
 * With exportSchema false, Room writes no schema file at build time; version has to be raised,
 * with a matching Migration added below, whenever an entity's columns change.
 */
@androidx.room.Database(
    entities = [Categories::class, Musics::class, Wallpapers::class, Meditation_Categories::class, Meditations::class],
    version = 5,
    exportSchema = false
)
abstract class RoomDbHelper : RoomDatabase() {

    /**
     * Room supplies the body of each DAO getter, and all five read and write through this same
     * database instance.
     */
    abstract val wallpaperDao: WallpaperDao
    abstract val categoryDao: CategoryDao
    abstract val meditationCategoryDao: MeditationCategoryDao
    abstract val meditationDao: MeditationDao
    abstract val musicDao: MusicDao


    companion object {
        /**
         * Holds the one built database; getDatabase() checks isInitialized instead of comparing
         * with null, and it is assigned only inside that synchronized method.
         */
        private lateinit var singletonDb: RoomDbHelper

        private val MIGRATION_2_3 = object : androidx.room.migration.Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.beginTransaction()
                // setTransactionSuccessful() is reached only if the statement succeeds; finally makes endTransaction() run on failure
                // too.
                try {
                    // SQLite will only add a NOT NULL column that has a non-null default, so every
                    // existing Musics row gets isRewarded 0.
                    database.execSQL("Alter table Musics ADD COLUMN isRewarded INTEGER DEFAULT 0 NOT NULL")
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
            }
        }

        /**
         * Adds a status column to both Categories and Wallpapers, with 0 filled into every
         * existing row.
         */
        private val MIGRATION_3_4 = object : androidx.room.migration.Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.beginTransaction()
                try {
                    // Both ALTERs share one try, so setTransactionSuccessful() runs only when neither statement throws.
                    database.execSQL("Alter table Categories ADD COLUMN status INTEGER DEFAULT 0 NOT NULL")
                    database.execSQL("Alter table Wallpapers ADD COLUMN status INTEGER DEFAULT 0 NOT NULL")
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
            }
        }

        private val MIGRATION_4_5 = object : androidx.room.migration.Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.beginTransaction()
                try{
                    // These column names, types, NOT NULL flags and defaults have to match the
                    // Meditation_Categories and Meditations entities, because Room compares the
                    // migrated schema with them when it opens the database and throws on a
                    // mismatch; IF NOT EXISTS leaves a table that is already there untouched.
                    database.execSQL("CREATE TABLE IF NOT EXISTS `Meditation_Categories`" +
                            "(`pk_meditation_category_id`  TEXT NOT NULL , `position` INTEGER NOT NULL  DEFAULT 0, `time`  TEXT NOT NULL , " +
                            "`status` INTEGER NOT NULL  DEFAULT 0, `name`  TEXT NOT NULL  ,`background_image_xxxhdpi`  TEXT NOT NULL , `background_image_xxhdpi`  TEXT NOT NULL  " +
                            ", `background_image_xhdpi`  TEXT NOT NULL  , `background_image_hdpi`  TEXT NOT NULL , PRIMARY KEY (`pk_meditation_category_id`))")
                    // Each Meditations row points at its category through
                    // fk_meditation_category_id; NO ACTION means updating or deleting a category
                    // changes no meditation rows.
                    database.execSQL("CREATE TABLE IF NOT EXISTS `Meditations`"  +
                            "(`pk_meditation_id`   TEXT NOT NULL, " +
                            " `fk_meditation_category_id`   TEXT NOT NULL, `categoryName`   TEXT NOT NULL, `name`   TEXT NOT NULL, `position` INTEGER NOT NULL , " +
                            "`price` FLOAT NOT NULL , `soundUrlOgg`   TEXT NOT NULL, `status` INTEGER NOT NULL , `time`   TEXT NOT NULL, `type`   TEXT NOT NULL, " +
                            "`wallpaperUrlxxxhdpi`   TEXT NOT NULL, `wallpaperUrlxxhdpi`   TEXT NOT NULL, `wallpaperUrlxhdpi`   TEXT NOT NULL, `wallpaperUrlhdpi`  " +
                            "TEXT NOT NULL, `isPlaying` INTEGER NOT NULL DEFAULT 0,`isRewarded` INTEGER NOT NULL DEFAULT 0,`isSelected`  " +
                            "INTEGER NOT NULL DEFAULT 0,`localPathMeditationWallpaper`  TEXT NOT NULL,`localPathMeditation`  TEXT NOT NULL,`progress`  " +
                            "INTEGER NOT NULL,`isBuffering`  INTEGER NOT NULL, PRIMARY KEY (`pk_meditation_id`), FOREIGN KEY(`fk_meditation_category_id`) REFERENCES `Meditation_Categories`(`pk_meditation_category_id`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
                    database.setTransactionSuccessful()
                }
                finally {
                    database.endTransaction()
                }
            }
        }


        /**
         * Returns the cached instance once set. The first call builds it and needs
         * MyApplication.appContext, or !! throws NullPointerException. Synchronized, so threads
         * that call it together get one instance.
         */
        @Synchronized
        fun getDatabase(): RoomDbHelper {
            if (::singletonDb.isInitialized) {
                return singletonDb
            }
            val context =
                MyApplication.appContext!!
            // Room opens the file lazily, so the migrations run on the first DAO access rather
            // than during build().
            singletonDb = androidx.room.Room.databaseBuilder(
                context,
                RoomDbHelper::class.java,
                "OCEAN_DATABASE"
            )
                .allowMainThreadQueries()
                .addMigrations(MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5)
                .build()
            return singletonDb
        }
    }
}
