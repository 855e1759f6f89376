/*
 * Implements the RoomDbHelper database on top of Room. It hands out one lazily built DAO object
 * per DAO type, empties all five tables in one transaction, registers the same tables with the
 * invalidation tracker, and builds the open helper whose delegate creates, drops, opens and checks
 * the schema. Each DAO implementation receives this object, so all DAOs share the connection and
 * transaction methods inherited from RoomDatabase. When the file is opened, RoomOpenHelper drives
 * the delegate: createAllTables and onCreate for a new file, onPreMigrate, migration and
 * onValidateSchema on a version change, and onOpen on every open. The five table names recur in
 * createAllTables, dropAllTables, clearAllTables, createInvalidationTracker and onValidateSchema,
 * so a schema change must update all of them together.
 */
package com.selmevel.rainonleaves.database.RoomDatabase;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.selmevel.rainonleaves.dao.CategoryDao;
import com.selmevel.rainonleaves.dao.CategoryDao_Impl;
import com.selmevel.rainonleaves.dao.MeditationCategoryDao;
import com.selmevel.rainonleaves.dao.MeditationCategoryDao_Impl;
import com.selmevel.rainonleaves.dao.MeditationDao;
import com.selmevel.rainonleaves.dao.MeditationDao_Impl;
import com.selmevel.rainonleaves.dao.MusicDao;
import com.selmevel.rainonleaves.dao.MusicDao_Impl;
import com.selmevel.rainonleaves.dao.WallpaperDao;
import com.selmevel.rainonleaves.dao.WallpaperDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class RoomDbHelper_Impl extends RoomDbHelper {
  /**
   * The DAO fields are volatile so that a thread reading one outside the lock in a getter sees
   * either null or a fully constructed implementation, never a half-built object. Each field
   * starts null and is set at most once, inside synchronized(this).
   */
  private volatile CategoryDao categoryDao;

  private volatile WallpaperDao wallpaperDao;

  private volatile MusicDao musicDao;

  private volatile MeditationCategoryDao meditationCategoryDao;

  private volatile MeditationDao meditationDao;

  /**
   * Returns the CategoryDao_Impl kept in categoryDao, creating it on first use. Later calls return
   * the same instance without taking the lock.
   */
  @Override
  public CategoryDao getCategoryDao() {
    // Fast path: once the field is set, no synchronization is needed, because the field is
    // volatile and is never reset.
    if (categoryDao != null) {
      return categoryDao;
    } else {
      synchronized(this) {
        // The null test is repeated inside the lock because two threads can both see null on the
        // fast path; without this second check, the second thread would replace the first thread's
        // instance, and callers would hold two different DAO objects.
        if(categoryDao == null) {
          categoryDao = new CategoryDao_Impl(this);
        }
        return categoryDao;
      }
    }
  }

  /**
   * Returns the MeditationCategoryDao_Impl kept in meditationCategoryDao, built lazily under the
   * same double-checked lock as the other getters.
   */
  @Override
  public MeditationCategoryDao getMeditationCategoryDao() {
    if (meditationCategoryDao != null) {
      return meditationCategoryDao;
    } else {
      synchronized(this) {
        if(meditationCategoryDao == null) {
          meditationCategoryDao = new MeditationCategoryDao_Impl(this);
        }
        return meditationCategoryDao;
      }
    }
  }

  /**
   * Returns the MeditationDao_Impl kept in meditationDao, built lazily under the same
   * double-checked lock.
   */
  @Override
  public MeditationDao getMeditationDao() {
    if (meditationDao != null) {
      return meditationDao;
    } else {
      synchronized(this) {
        if(meditationDao == null) {
          meditationDao = new MeditationDao_Impl(this);
        }
        return meditationDao;
      }
    }
  }

  /**
   * Returns the MusicDao_Impl kept in musicDao, built lazily under the same
   * double-checked lock.
   */
  @Override
  public MusicDao getMusicDao() {
    if (musicDao != null) {
      return musicDao;
    } else {
      synchronized(this) {
        if(musicDao == null) {
          musicDao = new MusicDao_Impl(this);
        }
        return musicDao;
      }
    }
  }

  /**
   * Returns the WallpaperDaoImpl kept in wallpaperDao, built lazily under the same double-checked
   * lock.
   */
  @Override
  public WallpaperDao getWallpaperDao() {
    if (wallpaperDao != null) {
      return wallpaperDao;
    } else {
      synchronized(this) {
        if(wallpaperDao == null) {
          wallpaperDao = new WallpaperDaoImpl(this);
        }
        return wallpaperDao;
      }
    }
  }

  /**
   * Deletes every row from the five tables but keeps the tables themselves, all inside one
   * transaction, so either every table is emptied or none is.
   */
  @Override
  public void clearAllTables() {
    // Room rejects this blocking call on the main thread unless the database configuration allows
    // main-thread queries.
    super.assertNotMainThread();
    // Getting the writable database here opens the file first if needed, which can run the create
    // or migration callbacks defined in createOpenHelper before any row is deleted.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `Categories`");
      _db.execSQL("DELETE FROM `Wallpapers`");
      _db.execSQL("DELETE FROM `Musics`");
      _db.execSQL("DELETE FROM `Meditation_Categories`");
      _db.execSQL("DELETE FROM `Meditations`");
      // If any DELETE throws, this line is skipped, so endTransaction in the finally block rolls
      // back and every table keeps its rows.
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  /**
   * Builds the tracker that notifies observers when the listed tables change. No full-text shadow
   * tables and no views are declared, so both maps are empty. The names must match the CREATE
   * TABLE statements exactly, or writes to a table that is missing here would not reach observers.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    HashMap<String, String> shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, shadowTablesMap, viewTables, "Categories","Wallpapers","Musics","Meditation_Categories","Meditations");
  }

  /**
   * Wraps the schema delegate in a RoomOpenHelper and asks the configured factory for the
   * SupportSQLiteOpenHelper that RoomDatabase uses for every connection.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Five is the schema version passed to the delegate. The two strings after the delegate are
    // the identity hashes that RoomOpenHelper checks against the row stored in room_master_table
    // when it opens the file, so they must change whenever the table definitions below change.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Parent tables are created before the tables that reference them: Categories before
        // Wallpapers, and Meditation_Categories before Meditations. Every column is NOT NULL, so
        // inserting a row with a null string field fails with a constraint error.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Categories` (`pk_categoryId` TEXT NOT NULL, `created` TEXT NOT NULL, `description` TEXT NOT NULL, `name` TEXT NOT NULL, `position` INTEGER NOT NULL, `updated` TEXT NOT NULL, `backgroundImageUrlHDPI` TEXT NOT NULL, `backgroundImageUrlXHDPI` TEXT NOT NULL, `backgroundImageUrlXXHDPI` TEXT NOT NULL, `backgroundImageUrlXXXHDPI` TEXT NOT NULL, `status` INTEGER NOT NULL, PRIMARY KEY(`pk_categoryId`))");
        // With foreign keys on, ON DELETE NO ACTION means that deleting a Categories row still
        // referenced by fk_categoryId fails unless the checks are deferred, as clearAllTables
        // does.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Wallpapers` (`pk_wallpapersId` TEXT NOT NULL, `fk_categoryId` TEXT NOT NULL, `name` TEXT NOT NULL, `soundUrlM4a` TEXT NOT NULL, `soundUrlOgg` TEXT NOT NULL, `wallpaperUrlhdpi` TEXT NOT NULL, `wallpaperUrlxhdpi` TEXT NOT NULL, `wallpaperUrlxxhdpi` TEXT NOT NULL, `wallpaperUrlxxxhdpi` TEXT NOT NULL, `localPathSound` TEXT NOT NULL, `localPathWallpaper` TEXT NOT NULL, `type` TEXT NOT NULL, `price` REAL NOT NULL, `isPlaying` INTEGER NOT NULL, `isBuffering` INTEGER NOT NULL, `seekbarProgress` INTEGER NOT NULL, `isSeekbarShown` INTEGER NOT NULL, `status` INTEGER NOT NULL, PRIMARY KEY(`pk_wallpapersId`), FOREIGN KEY(`fk_categoryId`) REFERENCES `Categories`(`pk_categoryId`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        // The primary key of Musics is name, so two tracks with the same name collide on insert.
        // categoryId here is a plain column with no foreign key, so it is not checked against
        // Categories.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Musics` (`categoryId` TEXT NOT NULL, `name` TEXT NOT NULL, `soundUrlM4a` TEXT NOT NULL, `soundUrlOgg` TEXT NOT NULL, `localPathSound` TEXT NOT NULL, `localPathWallpaper` TEXT NOT NULL, `status` INTEGER NOT NULL, `price` REAL NOT NULL, `isPlaying` INTEGER NOT NULL, `seekbarProgress` INTEGER NOT NULL, `isSeekbarShown` INTEGER NOT NULL, `isBuffering` INTEGER NOT NULL, `isRewarded` INTEGER NOT NULL, PRIMARY KEY(`name`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Meditation_Categories` (`pk_meditation_category_id` TEXT NOT NULL, `position` INTEGER NOT NULL, `time` TEXT NOT NULL, `status` INTEGER NOT NULL, `name` TEXT NOT NULL, `background_image_xxxhdpi` TEXT NOT NULL, `background_image_xxhdpi` TEXT NOT NULL, `background_image_xhdpi` TEXT NOT NULL, `background_image_hdpi` TEXT NOT NULL, PRIMARY KEY(`pk_meditation_category_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Meditations` (`pk_meditation_id` TEXT NOT NULL, `fk_meditation_category_id` TEXT NOT NULL, `categoryName` TEXT NOT NULL, `name` TEXT NOT NULL, `position` INTEGER NOT NULL, `price` REAL NOT NULL, `soundUrlOgg` TEXT NOT NULL, `status` INTEGER NOT NULL, `time` TEXT NOT NULL, `type` TEXT NOT NULL, `wallpaperUrlxxxhdpi` TEXT NOT NULL, `wallpaperUrlxxhdpi` TEXT NOT NULL, `wallpaperUrlxhdpi` TEXT NOT NULL, `wallpaperUrlhdpi` TEXT NOT NULL, `localPathMeditation` TEXT NOT NULL, `localPathMeditationWallpaper` TEXT NOT NULL, `isSelected` INTEGER NOT NULL, `isPlaying` INTEGER NOT NULL, `isBuffering` INTEGER NOT NULL, `isRewarded` INTEGER NOT NULL, `progress` INTEGER NOT NULL, PRIMARY KEY(`pk_meditation_id`), FOREIGN KEY(`fk_meditation_category_id`) REFERENCES `Meditation_Categories`(`pk_meditation_category_id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        // room_master_table holds a single row with the identity hash of the schema just created.
        // RoomOpenHelper reads it on later opens and compares it with the expected hash to detect
        // a file whose schema differs.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4df65f302acba4f8a86267d40b8a0d8c')");
      }

      // Runs when RoomOpenHelper discards the old schema instead of migrating it. Dropping uses IF
      // EXISTS, so a table that is already missing does not stop the others from being dropped.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `Categories`");
        _db.execSQL("DROP TABLE IF EXISTS `Wallpapers`");
        _db.execSQL("DROP TABLE IF EXISTS `Musics`");
        _db.execSQL("DROP TABLE IF EXISTS `Meditation_Categories`");
        _db.execSQL("DROP TABLE IF EXISTS `Meditations`");
        // mCallbacks is null when no RoomDatabase.Callback was registered. Otherwise each callback
        // is told, in registration order, that the data was destroyed.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Called after the tables of a new file have been created, so registered callbacks can seed
      // rows into an empty schema.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Runs on every open, including the first one after creation or migration.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Storing the connection in mDatabase lets the inherited RoomDatabase methods use this
        // connection.
        RoomDbHelper_Impl.this.mDatabase = _db;
        // SQLite leaves foreign-key enforcement off on each new connection, so it must be turned
        // on at every open. Without it, the FOREIGN KEY clauses on Wallpapers and Meditations
        // would not be enforced.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up the tracker's change tracking on this connection before the callbacks run, so
        // writes made by the callbacks are already tracked.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Before migrations run, removes the triggers Room uses to keep full-text-search tables in
      // sync, so that migrations altering tables are not blocked by them.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Compares the expected schema of each table with the one found in the database.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each TableInfo.Column takes a name, SQL type, not-null flag, position in the primary key
        // (1 for the first key column, 0 for a column outside the key), default value, and how it
        // was declared. The map's capacity matches the column count, for example 11 for
        // Categories, but it is only a sizing hint.
        final HashMap<String, TableInfo.Column> _columnsCategories = new HashMap<String, TableInfo.Column>(11);
        _columnsCategories.put("pk_categoryId", new TableInfo.Column("pk_categoryId", "TEXT", true, 1, null, 1));
        _columnsCategories.put("created", new TableInfo.Column("created", "TEXT", true, 0, null, 1));
        _columnsCategories.put("description", new TableInfo.Column("description", "TEXT", true, 0, null, 1));
        _columnsCategories.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsCategories.put("position", new TableInfo.Column("position", "INTEGER", true, 0, null, 1));
        _columnsCategories.put("updated", new TableInfo.Column("updated", "TEXT", true, 0, null, 1));
        _columnsCategories.put("backgroundImageUrlHDPI", new TableInfo.Column("backgroundImageUrlHDPI", "TEXT", true, 0, null, 1));
        _columnsCategories.put("backgroundImageUrlXHDPI", new TableInfo.Column("backgroundImageUrlXHDPI", "TEXT", true, 0, null, 1));
        _columnsCategories.put("backgroundImageUrlXXHDPI", new TableInfo.Column("backgroundImageUrlXXHDPI", "TEXT", true, 0, null, 1));
        _columnsCategories.put("backgroundImageUrlXXXHDPI", new TableInfo.Column("backgroundImageUrlXXXHDPI", "TEXT", true, 0, null, 1));
        _columnsCategories.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCategories = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCategories = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCategories = new TableInfo("Categories", _columnsCategories, _foreignKeysCategories, _indicesCategories);
        // TableInfo.read reads the columns, foreign keys and indices that actually exist in the
        // file. equals compares all three, so a changed type, a dropped NOT NULL or a missing
        // foreign key each count as a mismatch.
        final TableInfo _existingCategories = TableInfo.read(_db, "Categories");
        // The first table that differs ends validation with a failure result naming the entity and
        // printing the expected and found definitions. The tables after it are not checked, and
        // opening the database does not go on.
        if (!_infoCategories.equals(_existingCategories)) {
          return new RoomOpenHelper.ValidationResult(false, "Categories(com.selmevel.rainonleaves.database.EntityModels.Categories).\n"
                  + " Expected:\n" + _infoCategories + "\n"
                  + " Found:\n" + _existingCategories);
        }
        final HashMap<String, TableInfo.Column> _columnsWallpapers = new HashMap<String, TableInfo.Column>(18);
        _columnsWallpapers.put("pk_wallpapersId", new TableInfo.Column("pk_wallpapersId", "TEXT", true, 1, null, 1));
        _columnsWallpapers.put("fk_categoryId", new TableInfo.Column("fk_categoryId", "TEXT", true, 0, null, 1));
        _columnsWallpapers.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsWallpapers.put("soundUrlM4a", new TableInfo.Column("soundUrlM4a", "TEXT", true, 0, null, 1));
        _columnsWallpapers.put("soundUrlOgg", new TableInfo.Column("soundUrlOgg", "TEXT", true, 0, null, 1));
        _columnsWallpapers.put("wallpaperUrlhdpi", new TableInfo.Column("wallpaperUrlhdpi", "TEXT", true, 0, null, 1));
        _columnsWallpapers.put("wallpaperUrlxhdpi", new TableInfo.Column("wallpaperUrlxhdpi", "TEXT", true, 0, null, 1));
        _columnsWallpapers.put("wallpaperUrlxxhdpi", new TableInfo.Column("wallpaperUrlxxhdpi", "TEXT", true, 0, null, 1));
        _columnsWallpapers.put("wallpaperUrlxxxhdpi", new TableInfo.Column("wallpaperUrlxxxhdpi", "TEXT", true, 0, null, 1));
        _columnsWallpapers.put("localPathSound", new TableInfo.Column("localPathSound", "TEXT", true, 0, null, 1));
        _columnsWallpapers.put("localPathWallpaper", new TableInfo.Column("localPathWallpaper", "TEXT", true, 0, null, 1));
        _columnsWallpapers.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
        _columnsWallpapers.put("price", new TableInfo.Column("price", "REAL", true, 0, null, 1));
        _columnsWallpapers.put("isPlaying", new TableInfo.Column("isPlaying", "INTEGER", true, 0, null, 1));
        _columnsWallpapers.put("isBuffering", new TableInfo.Column("isBuffering", "INTEGER", true, 0, null, 1));
        _columnsWallpapers.put("seekbarProgress", new TableInfo.Column("seekbarProgress", "INTEGER", true, 0, null, 1));
        _columnsWallpapers.put("isSeekbarShown", new TableInfo.Column("isSeekbarShown", "INTEGER", true, 0, null, 1));
        _columnsWallpapers.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWallpapers = new HashSet<TableInfo.ForeignKey>(1);
        // The expected foreign key maps child column fk_categoryId to parent column pk_categoryId
        // with NO ACTION on both update and delete, matching the clause in the Wallpapers CREATE
        // TABLE. If one side changes without the other, validation fails.
        _foreignKeysWallpapers.add(new TableInfo.ForeignKey("Categories", "NO ACTION", "NO ACTION", Arrays.asList("fk_categoryId"), Arrays.asList("pk_categoryId")));
        final HashSet<TableInfo.Index> _indicesWallpapers = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWallpapers = new TableInfo("Wallpapers", _columnsWallpapers, _foreignKeysWallpapers, _indicesWallpapers);
        final TableInfo _existingWallpapers = TableInfo.read(_db, "Wallpapers");
        if (!_infoWallpapers.equals(_existingWallpapers)) {
          return new RoomOpenHelper.ValidationResult(false, "Wallpapers(com.selmevel.rainonleaves.database.EntityModels.Wallpapers).\n"
                  + " Expected:\n" + _infoWallpapers + "\n"
                  + " Found:\n" + _existingWallpapers);
        }
        final HashMap<String, TableInfo.Column> _columnsMusics = new HashMap<String, TableInfo.Column>(13);
        _columnsMusics.put("categoryId", new TableInfo.Column("categoryId", "TEXT", true, 0, null, 1));
        // name is the only column with a key position of 1 in Musics, mirroring PRIMARY
        // KEY(`name`), while categoryId has 0.
        _columnsMusics.put("name", new TableInfo.Column("name", "TEXT", true, 1, null, 1));
        _columnsMusics.put("soundUrlM4a", new TableInfo.Column("soundUrlM4a", "TEXT", true, 0, null, 1));
        _columnsMusics.put("soundUrlOgg", new TableInfo.Column("soundUrlOgg", "TEXT", true, 0, null, 1));
        _columnsMusics.put("localPathSound", new TableInfo.Column("localPathSound", "TEXT", true, 0, null, 1));
        _columnsMusics.put("localPathWallpaper", new TableInfo.Column("localPathWallpaper", "TEXT", true, 0, null, 1));
        _columnsMusics.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, 1));
        _columnsMusics.put("price", new TableInfo.Column("price", "REAL", true, 0, null, 1));
        _columnsMusics.put("isPlaying", new TableInfo.Column("isPlaying", "INTEGER", true, 0, null, 1));
        _columnsMusics.put("seekbarProgress", new TableInfo.Column("seekbarProgress", "INTEGER", true, 0, null, 1));
        _columnsMusics.put("isSeekbarShown", new TableInfo.Column("isSeekbarShown", "INTEGER", true, 0, null, 1));
        _columnsMusics.put("isBuffering", new TableInfo.Column("isBuffering", "INTEGER", true, 0, null, 1));
        _columnsMusics.put("isRewarded", new TableInfo.Column("isRewarded", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMusics = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMusics = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMusics = new TableInfo("Musics", _columnsMusics, _foreignKeysMusics, _indicesMusics);
        final TableInfo _existingMusics = TableInfo.read(_db, "Musics");
        if (!_infoMusics.equals(_existingMusics)) {
          return new RoomOpenHelper.ValidationResult(false, "Musics(com.selmevel.rainonleaves.database.EntityModels.Musics).\n"
                  + " Expected:\n" + _infoMusics + "\n"
                  + " Found:\n" + _existingMusics);
        }
        final HashMap<String, TableInfo.Column> _columnsMeditationCategories = new HashMap<String, TableInfo.Column>(9);
        _columnsMeditationCategories.put("pk_meditation_category_id", new TableInfo.Column("pk_meditation_category_id", "TEXT", true, 1, null, 1));
        _columnsMeditationCategories.put("position", new TableInfo.Column("position", "INTEGER", true, 0, null, 1));
        _columnsMeditationCategories.put("time", new TableInfo.Column("time", "TEXT", true, 0, null, 1));
        _columnsMeditationCategories.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, 1));
        _columnsMeditationCategories.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsMeditationCategories.put("background_image_xxxhdpi", new TableInfo.Column("background_image_xxxhdpi", "TEXT", true, 0, null, 1));
        _columnsMeditationCategories.put("background_image_xxhdpi", new TableInfo.Column("background_image_xxhdpi", "TEXT", true, 0, null, 1));
        _columnsMeditationCategories.put("background_image_xhdpi", new TableInfo.Column("background_image_xhdpi", "TEXT", true, 0, null, 1));
        _columnsMeditationCategories.put("background_image_hdpi", new TableInfo.Column("background_image_hdpi", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMeditationCategories = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMeditationCategories = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMeditationCategories = new TableInfo("Meditation_Categories", _columnsMeditationCategories, _foreignKeysMeditationCategories, _indicesMeditationCategories);
        final TableInfo _existingMeditationCategories = TableInfo.read(_db, "Meditation_Categories");
        if (!_infoMeditationCategories.equals(_existingMeditationCategories)) {
          return new RoomOpenHelper.ValidationResult(false, "Meditation_Categories(com.selmevel.rainonleaves.database.EntityModels.Meditation_Categories).\n"
                  + " Expected:\n" + _infoMeditationCategories + "\n"
                  + " Found:\n" + _existingMeditationCategories);
        }
        final HashMap<String, TableInfo.Column> _columnsMeditations = new HashMap<String, TableInfo.Column>(21);
        _columnsMeditations.put("pk_meditation_id", new TableInfo.Column("pk_meditation_id", "TEXT", true, 1, null, 1));
        _columnsMeditations.put("fk_meditation_category_id", new TableInfo.Column("fk_meditation_category_id", "TEXT", true, 0, null, 1));
        _columnsMeditations.put("categoryName", new TableInfo.Column("categoryName", "TEXT", true, 0, null, 1));
        _columnsMeditations.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsMeditations.put("position", new TableInfo.Column("position", "INTEGER", true, 0, null, 1));
        _columnsMeditations.put("price", new TableInfo.Column("price", "REAL", true, 0, null, 1));
        _columnsMeditations.put("soundUrlOgg", new TableInfo.Column("soundUrlOgg", "TEXT", true, 0, null, 1));
        _columnsMeditations.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, 1));
        _columnsMeditations.put("time", new TableInfo.Column("time", "TEXT", true, 0, null, 1));
        _columnsMeditations.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
        _columnsMeditations.put("wallpaperUrlxxxhdpi", new TableInfo.Column("wallpaperUrlxxxhdpi", "TEXT", true, 0, null, 1));
        _columnsMeditations.put("wallpaperUrlxxhdpi", new TableInfo.Column("wallpaperUrlxxhdpi", "TEXT", true, 0, null, 1));
        _columnsMeditations.put("wallpaperUrlxhdpi", new TableInfo.Column("wallpaperUrlxhdpi", "TEXT", true, 0, null, 1));
        _columnsMeditations.put("wallpaperUrlhdpi", new TableInfo.Column("wallpaperUrlhdpi", "TEXT", true, 0, null, 1));
        _columnsMeditations.put("localPathMeditation", new TableInfo.Column("localPathMeditation", "TEXT", true, 0, null, 1));
        _columnsMeditations.put("localPathMeditationWallpaper", new TableInfo.Column("localPathMeditationWallpaper", "TEXT", true, 0, null, 1));
        _columnsMeditations.put("isSelected", new TableInfo.Column("isSelected", "INTEGER", true, 0, null, 1));
        _columnsMeditations.put("isPlaying", new TableInfo.Column("isPlaying", "INTEGER", true, 0, null, 1));
        _columnsMeditations.put("isBuffering", new TableInfo.Column("isBuffering", "INTEGER", true, 0, null, 1));
        _columnsMeditations.put("isRewarded", new TableInfo.Column("isRewarded", "INTEGER", true, 0, null, 1));
        _columnsMeditations.put("progress", new TableInfo.Column("progress", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMeditations = new HashSet<TableInfo.ForeignKey>(1);
        // This mirrors the Meditations foreign key: fk_meditation_category_id must match a
        // pk_meditation_category_id in Meditation_Categories, with NO ACTION on update and delete.
        _foreignKeysMeditations.add(new TableInfo.ForeignKey("Meditation_Categories", "NO ACTION", "NO ACTION", Arrays.asList("fk_meditation_category_id"), Arrays.asList("pk_meditation_category_id")));
        final HashSet<TableInfo.Index> _indicesMeditations = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMeditations = new TableInfo("Meditations", _columnsMeditations, _foreignKeysMeditations, _indicesMeditations);
        final TableInfo _existingMeditations = TableInfo.read(_db, "Meditations");
        if (!_infoMeditations.equals(_existingMeditations)) {
          return new RoomOpenHelper.ValidationResult(false, "Meditations(com.selmevel.rainonleaves.database.EntityModels.Meditations).\n"
                  + " Expected:\n" + _infoMeditations + "\n"
                  + " Found:\n" + _existingMeditations);
        }
        // Reached only when all five tables match, which lets the open continue.
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      // Nothing needs to run after migrations complete, so this hook is left empty.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }
    }, "4df65f302acba4f8a86267d40b8a0d8c", "72773cc6ac2abefa6250aacd2fdd70f1");
    // The SQLite configuration takes its context and file name from Room's configuration, and the
    // RoomOpenHelper built above as its callback, so creation, upgrade and open events from the
    // factory's helper reach the delegate. A null name gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(config.context);
    _sqliteConfigBuilder.name(config.name);
    _sqliteConfigBuilder.callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    // The helper comes from the factory in the configuration rather than from a fixed class, so
    // the configuration decides which SQLite implementation backs the database.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }
}
