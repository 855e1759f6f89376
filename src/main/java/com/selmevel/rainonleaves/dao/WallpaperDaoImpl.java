/*
 * Maps Wallpapers entities to and from rows of the Wallpapers table in a Room database. Writes go
 * through two statement adapters built once in the constructor: one inserts a list and skips rows
 * that break a constraint, the other rewrites a single row matched by its id. Each write runs
 * inside its own transaction on the shared database handle. The read path binds a category id,
 * filters rows in SQL, walks the cursor and builds one entity per row. Booleans are stored as the
 * integers 0 or 1 and are read back by testing for non-zero.
 */
package com.selmevel.rainonleaves.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selmevel.rainonleaves.database.EntityModels.Wallpapers;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements WallpaperDao over the RoomDatabase passed to the constructor; every query, statement
 * and transaction here runs against that one handle.
 */
public final class WallpaperDaoImpl implements WallpaperDao {
  /**
   * Every method calls assertNotSuspendingTransaction on this handle before it does blocking work.
   */
  private final RoomDatabase __db;

  /**
   * Compiles the INSERT once and rebinds it for each entity, so the column order in its SQL and in
   * bind must stay in step.
   */
  private final EntityInsertionAdapter<Wallpapers> __insertionAdapterOfWallpapers;

  private final EntityDeletionOrUpdateAdapter<Wallpapers> __updateAdapterOfWallpapers;

  public WallpaperDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWallpapers = new EntityInsertionAdapter<Wallpapers>(__db) {
      @Override
      public String createQuery() {
        // Eighteen columns map to eighteen placeholders in the same order. OR IGNORE means a row
        // that would break a primary key or unique constraint is dropped without error, so the
        // stored row stays unchanged and the rest of the list still goes in.
        return "INSERT OR IGNORE INTO `Wallpapers` (`pk_wallpapersId`,`fk_categoryId`,`name`,`soundUrlM4a`,`soundUrlOgg`,`wallpaperUrlhdpi`,`wallpaperUrlxhdpi`,`wallpaperUrlxxhdpi`,`wallpaperUrlxxxhdpi`,`localPathSound`,`localPathWallpaper`,`type`,`price`,`isPlaying`,`isBuffering`,`seekbarProgress`,`isSeekbarShown`,`status`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Wallpapers value) {
        // Each nullable String column has a null check because bindString is never given null; a
        // null field becomes SQL NULL.
        if (value.getWallpapersId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getWallpapersId());
        }
        if (value.getCategoryId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getCategoryId());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        if (value.getSoundUrlM4a() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getSoundUrlM4a());
        }
        if (value.getSoundUrlOgg() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getSoundUrlOgg());
        }
        if (value.getWallpaperUrlhdpi() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getWallpaperUrlhdpi());
        }
        if (value.getWallpaperUrlxhdpi() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getWallpaperUrlxhdpi());
        }
        if (value.getWallpaperUrlxxhdpi() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getWallpaperUrlxxhdpi());
        }
        if (value.getWallpaperUrlxxxhdpi() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getWallpaperUrlxxxhdpi());
        }
        if (value.getLocalPathSound() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getLocalPathSound());
        }
        if (value.getLocalPathWallpaper() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getLocalPathWallpaper());
        }
        if (value.getType() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getType());
        }
        // Price is bound as a double but read back with getFloat. For example, 1.99f is widened
        // here to 1.99000000954 and narrowed back to 1.99f on read.
        stmt.bindDouble(13, value.getPrice());
        final int _tmp;
        // A boolean is stored as an integer, true as 1 and false as 0. The read path treats any
        // non-zero value as true.
        _tmp = value.isPlaying() ? 1 : 0;
        stmt.bindLong(14, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isBuffering() ? 1 : 0;
        stmt.bindLong(15, _tmp_1);
        // The int progress value is widened to long for binding and comes back unchanged through
        // getInt.
        stmt.bindLong(16, value.getSeekbarProgress());
        final int _tmp_2;
        _tmp_2 = value.isSeekbarShown() ? 1 : 0;
        stmt.bindLong(17, _tmp_2);
        final int _tmp_3;
        // getWallpapers returns only rows whose status column is 1, so an entity saved with status
        // false is hidden from that query.
        _tmp_3 = value.getStatus() ? 1 : 0;
        stmt.bindLong(18, _tmp_3);
      }
    };
    // The update adapter writes every column of the entity and finds its target row by id alone.
    this.__updateAdapterOfWallpapers = new EntityDeletionOrUpdateAdapter<Wallpapers>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation throw and undo this statement. If no row has the
        // given id, no row changes and no error is raised.
        return "UPDATE OR ABORT `Wallpapers` SET `pk_wallpapersId` = ?,`fk_categoryId` = ?,`name` = ?,`soundUrlM4a` = ?,`soundUrlOgg` = ?,`wallpaperUrlhdpi` = ?,`wallpaperUrlxhdpi` = ?,`wallpaperUrlxxhdpi` = ?,`wallpaperUrlxxxhdpi` = ?,`localPathSound` = ?,`localPathWallpaper` = ?,`type` = ?,`price` = ?,`isPlaying` = ?,`isBuffering` = ?,`seekbarProgress` = ?,`isSeekbarShown` = ?,`status` = ? WHERE `pk_wallpapersId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Wallpapers value) {
        // Parameters 1 to 18 are bound exactly as in the insert adapter. Only parameter 19, the
        // WHERE key, is added.
        if (value.getWallpapersId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getWallpapersId());
        }
        if (value.getCategoryId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getCategoryId());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        if (value.getSoundUrlM4a() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getSoundUrlM4a());
        }
        if (value.getSoundUrlOgg() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getSoundUrlOgg());
        }
        if (value.getWallpaperUrlhdpi() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getWallpaperUrlhdpi());
        }
        if (value.getWallpaperUrlxhdpi() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getWallpaperUrlxhdpi());
        }
        if (value.getWallpaperUrlxxhdpi() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getWallpaperUrlxxhdpi());
        }
        if (value.getWallpaperUrlxxxhdpi() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getWallpaperUrlxxxhdpi());
        }
        if (value.getLocalPathSound() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getLocalPathSound());
        }
        if (value.getLocalPathWallpaper() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getLocalPathWallpaper());
        }
        if (value.getType() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getType());
        }
        stmt.bindDouble(13, value.getPrice());
        final int _tmp;
        _tmp = value.isPlaying() ? 1 : 0;
        stmt.bindLong(14, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isBuffering() ? 1 : 0;
        stmt.bindLong(15, _tmp_1);
        stmt.bindLong(16, value.getSeekbarProgress());
        final int _tmp_2;
        _tmp_2 = value.isSeekbarShown() ? 1 : 0;
        stmt.bindLong(17, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.getStatus() ? 1 : 0;
        stmt.bindLong(18, _tmp_3);
        // Parameter 19 repeats the id from parameter 1, so the matched row's id is set to the same
        // value. A null id makes the WHERE test NULL = NULL, which matches no row.
        if (value.getWallpapersId() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getWallpapersId());
        }
      }
    };
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM wallpapers WHERE pk_wallpapersId = (?)";
        return _query;
      }
    };
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Wallpapers";
        return _query;
      }
    };
  }

  @Override
  public void insertWallpapers(List<Wallpapers> list) {
    // Room throws here if the call comes from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    // The whole list goes in one transaction: either every non-ignored row commits, or an
    // exception rolls all of them back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfWallpapers.insert(list);
      // This line is reached only if insert did not throw. Without it, endTransaction would roll
      // back even a successful batch.
      __db.setTransactionSuccessful();
    } finally {
      // Runs on success and on failure, so the transaction is always closed. It commits only when
      // marked successful.
      __db.endTransaction();
    }
  }

  // Updates the stored row that has the same wallpaper id.
  @Override
  public void insertWallpaper(Wallpapers obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed, and that number is discarded. The caller cannot
      // tell whether the id matched a row.
      __updateAdapterOfWallpapers.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }


  @Override
  public List<Wallpapers> getWallpapers(String catId) {
    // A row is returned only if all three tests hold. A row whose type is NULL is also excluded,
    // because NULL != 'PROMOTION' gives NULL, not true. A null catId matches nothing and yields an
    // empty list.
    final String _sql = "SELECT * FROM Wallpapers WHERE fk_categoryId =(?) AND type != 'PROMOTION' AND status =1";
    // The query object comes from a shared pool sized for one argument and is handed back in the
    // finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (catId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, catId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved by name once, before the loop. A missing column throws
      // instead of reading the wrong field.
      final int _cursorIndexOfWallpapersId = CursorUtil.getColumnIndexOrThrow(_cursor, "pk_wallpapersId");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "fk_categoryId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSoundUrlM4a = CursorUtil.getColumnIndexOrThrow(_cursor, "soundUrlM4a");
      final int _cursorIndexOfSoundUrlOgg = CursorUtil.getColumnIndexOrThrow(_cursor, "soundUrlOgg");
      final int _cursorIndexOfWallpaperUrlhdpi = CursorUtil.getColumnIndexOrThrow(_cursor, "wallpaperUrlhdpi");
      final int _cursorIndexOfWallpaperUrlxhdpi = CursorUtil.getColumnIndexOrThrow(_cursor, "wallpaperUrlxhdpi");
      final int _cursorIndexOfWallpaperUrlxxhdpi = CursorUtil.getColumnIndexOrThrow(_cursor, "wallpaperUrlxxhdpi");
      final int _cursorIndexOfWallpaperUrlxxxhdpi = CursorUtil.getColumnIndexOrThrow(_cursor, "wallpaperUrlxxxhdpi");
      final int _cursorIndexOfLocalPathSound = CursorUtil.getColumnIndexOrThrow(_cursor, "localPathSound");
      final int _cursorIndexOfLocalPathWallpaper = CursorUtil.getColumnIndexOrThrow(_cursor, "localPathWallpaper");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfIsPlaying = CursorUtil.getColumnIndexOrThrow(_cursor, "isPlaying");
      final int _cursorIndexOfIsBuffering = CursorUtil.getColumnIndexOrThrow(_cursor, "isBuffering");
      final int _cursorIndexOfSeekbarProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "seekbarProgress");
      final int _cursorIndexOfIsSeekbarShown = CursorUtil.getColumnIndexOrThrow(_cursor, "isSeekbarShown");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      // The cursor's row count sets the list's starting capacity, so adding rows does not grow the
      // list.
      final List<Wallpapers> _result = new ArrayList<Wallpapers>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Wallpapers _item;
        _item = new Wallpapers();
        final String _tmpWallpapersId;
        // getString returns null for a NULL column, so a null in storage comes back as a null
        // field.
        _tmpWallpapersId = _cursor.getString(_cursorIndexOfWallpapersId);
        _item.setWallpapersId(_tmpWallpapersId);
        final String _tmpCategoryId;
        _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
        _item.setCategoryId(_tmpCategoryId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final String _tmpSoundUrlM4a;
        _tmpSoundUrlM4a = _cursor.getString(_cursorIndexOfSoundUrlM4a);
        _item.setSoundUrlM4a(_tmpSoundUrlM4a);
        final String _tmpSoundUrlOgg;
        _tmpSoundUrlOgg = _cursor.getString(_cursorIndexOfSoundUrlOgg);
        _item.setSoundUrlOgg(_tmpSoundUrlOgg);
        final String _tmpWallpaperUrlhdpi;
        _tmpWallpaperUrlhdpi = _cursor.getString(_cursorIndexOfWallpaperUrlhdpi);
        _item.setWallpaperUrlhdpi(_tmpWallpaperUrlhdpi);
        final String _tmpWallpaperUrlxhdpi;
        _tmpWallpaperUrlxhdpi = _cursor.getString(_cursorIndexOfWallpaperUrlxhdpi);
        _item.setWallpaperUrlxhdpi(_tmpWallpaperUrlxhdpi);
        final String _tmpWallpaperUrlxxhdpi;
        _tmpWallpaperUrlxxhdpi = _cursor.getString(_cursorIndexOfWallpaperUrlxxhdpi);
        _item.setWallpaperUrlxxhdpi(_tmpWallpaperUrlxxhdpi);
        final String _tmpWallpaperUrlxxxhdpi;
        _tmpWallpaperUrlxxxhdpi = _cursor.getString(_cursorIndexOfWallpaperUrlxxxhdpi);
        _item.setWallpaperUrlxxxhdpi(_tmpWallpaperUrlxxxhdpi);
        final String _tmpLocalPathSound;
        _tmpLocalPathSound = _cursor.getString(_cursorIndexOfLocalPathSound);
        _item.setLocalPathSound(_tmpLocalPathSound);
        final String _tmpLocalPathWallpaper;
        _tmpLocalPathWallpaper = _cursor.getString(_cursorIndexOfLocalPathWallpaper);
        _item.setLocalPathWallpaper(_tmpLocalPathWallpaper);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _item.setType(_tmpType);
        final float _tmpPrice;
        _tmpPrice = _cursor.getFloat(_cursorIndexOfPrice);
        _item.setPrice(_tmpPrice);
        final boolean _tmpIsPlaying;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsPlaying);
        // Any non-zero integer counts as true. For example, a stored 2 becomes true and 0 becomes
        // false.
        _tmpIsPlaying = _tmp != 0;
        _item.setPlaying(_tmpIsPlaying);
        final boolean _tmpIsBuffering;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsBuffering);
        _tmpIsBuffering = _tmp_1 != 0;
        _item.setBuffering(_tmpIsBuffering);
        final int _tmpSeekbarProgress;
        _tmpSeekbarProgress = _cursor.getInt(_cursorIndexOfSeekbarProgress);
        _item.setSeekbarProgress(_tmpSeekbarProgress);
        final boolean _tmpIsSeekbarShown;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsSeekbarShown);
        _tmpIsSeekbarShown = _tmp_2 != 0;
        _item.setSeekbarShown(_tmpIsSeekbarShown);
        final boolean _tmpStatus;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfStatus);
        _tmpStatus = _tmp_3 != 0;
        _item.setStatus(_tmpStatus);
        _result.add(_item);
      }
      // When no row matches, the result is an empty list, never null.
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled statement happen even when mapping a row
      // throws, so neither is leaked.
      _cursor.close();
      _statement.release();
    }
  }

}
