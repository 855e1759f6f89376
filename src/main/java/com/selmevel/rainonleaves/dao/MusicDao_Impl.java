/*
 * Maps Musics entities to and from their table, with name as the key for updates. insertMusic adds
 * one row through an INSERT OR IGNORE adapter, and updateMusic rewrites every column of the rows
 * whose name matches. The two reads build fresh Musics objects from the cursor: getMusics for rows
 * with status 1, and getFavouriteMusics for rows with a local sound path or the rewarded flag.
 * Both adapters bind the same 13 fields in the same order, so a new column has to go into both
 * bind methods, both SQL strings and both reading loops. Writes run in a transaction, and reads
 * close the cursor and release the query in finally.
 */
package com.selmevel.rainonleaves.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selmevel.rainonleaves.database.EntityModels.Musics;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements MusicDao against the `Musics` table. The update statement matches rows by `name`. The
 * 13 bound values must stay in the order of the column lists in both SQL strings.
 */
public final class MusicDao_Impl implements MusicDao {
  /**
   * Shared by both adapters and all four methods for transactions and queries.
   */
  private final RoomDatabase database;

  /**
   * Built once and reused by every insertMusic call.
   */
  private final EntityInsertionAdapter<Musics> musicInsertionAdapter;

  /**
   * Used only by updateMusic; it binds 14 values.
   */
  private final EntityDeletionOrUpdateAdapter<Musics> musicUpdateAdapter;

  public MusicDao_Impl(final RoomDatabase database) {
    this.database = database;
    // Binds 13 values for INSERT OR IGNORE, positions 1 to 13 following its column list. This
    // statement has no separate id column.
    this.musicInsertionAdapter = new EntityInsertionAdapter<Musics>(database) {
      // Called once per entity; position n fills the nth column of the INSERT list.
      @Override
      public void bind(SupportSQLiteStatement statement, Musics entity) {
        // categoryId, the first bound value, is stored as NULL when the entity has none.
        if (entity.getCategoryId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getCategoryId());
        }
        // A null name is bound as NULL. Such a row can be inserted, but updateMusic can never
        // reach it, because its WHERE clause compares name with =.
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        if (entity.getSoundUrlM4a() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getSoundUrlM4a());
        }
        if (entity.getSoundUrlOgg() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getSoundUrlOgg());
        }
        if (entity.getLocalPathSound() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getLocalPathSound());
        }
        if (entity.getLocalPathWallpaper() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getLocalPathWallpaper());
        }
        // Boolean fields are written as 1 or 0. The reading methods treat any nonzero value as
        // true.
        final int _tmp;
        _tmp = entity.getStatus() ? 1 : 0;
        statement.bindLong(7, (long) _tmp);
        // price is widened to a double for binding, and the reads narrow it back with getFloat.
        statement.bindDouble(8, entity.getPrice());
        final int _tmp_1;
        _tmp_1 = entity.isPlaying() ? 1 : 0;
        statement.bindLong(9, (long) _tmp_1);
        // seekbarProgress, like price, is a primitive bound without a null check.
        statement.bindLong(10, entity.getSeekbarProgress());
        // Positions 9, 11, 12 and 13 carry the flags isPlaying, isSeekbarShown, isBuffering and
        // isRewarded as 1 or 0.
        final int _tmp_2;
        _tmp_2 = entity.isSeekbarShown() ? 1 : 0;
        statement.bindLong(11, (long) _tmp_2);
        final int _tmp_3;
        _tmp_3 = entity.isBuffering() ? 1 : 0;
        statement.bindLong(12, (long) _tmp_3);
        final int _tmp_4;
        _tmp_4 = entity.isRewarded() ? 1 : 0;
        // isRewarded goes last, at position 13; getFavouriteMusics selects on this column.
        statement.bindLong(13, (long) _tmp_4);
      }

      @Override
      public String createQuery() {
        // A row that would break a primary key or unique constraint is skipped without an error,
        // so an existing row keeps its stored values.
        return "INSERT OR IGNORE INTO `Musics` (`categoryId`,`name`,`soundUrlM4a`,`soundUrlOgg`,`localPathSound`,`localPathWallpaper`,`status`,`price`,`isPlaying`,`seekbarProgress`,`isSeekbarShown`,`isBuffering`,`isRewarded`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }
    };
    // Rewrites all 13 columns of the row whose name equals the entity's name. The name is bound
    // twice, at position 2 for SET and at 14 for WHERE, so it is rewritten with its own value.
    this.musicUpdateAdapter = new EntityDeletionOrUpdateAdapter<Musics>(database) {
      // Positions 1 to 13 repeat the insert adapter exactly, so a change to one bind method has to
      // be mirrored in the other.
      @Override
      public void bind(SupportSQLiteStatement statement, Musics entity) {
        if (entity.getCategoryId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getCategoryId());
        }
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        if (entity.getSoundUrlM4a() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getSoundUrlM4a());
        }
        if (entity.getSoundUrlOgg() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getSoundUrlOgg());
        }
        if (entity.getLocalPathSound() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getLocalPathSound());
        }
        if (entity.getLocalPathWallpaper() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getLocalPathWallpaper());
        }
        final int _tmp;
        _tmp = entity.getStatus() ? 1 : 0;
        statement.bindLong(7, (long) _tmp);
        statement.bindDouble(8, entity.getPrice());
        final int _tmp_1;
        _tmp_1 = entity.isPlaying() ? 1 : 0;
        statement.bindLong(9, (long) _tmp_1);
        statement.bindLong(10, entity.getSeekbarProgress());
        final int _tmp_2;
        _tmp_2 = entity.isSeekbarShown() ? 1 : 0;
        statement.bindLong(11, (long) _tmp_2);
        final int _tmp_3;
        _tmp_3 = entity.isBuffering() ? 1 : 0;
        statement.bindLong(12, (long) _tmp_3);
        final int _tmp_4;
        _tmp_4 = entity.isRewarded() ? 1 : 0;
        statement.bindLong(13, (long) _tmp_4);
        // Key for the WHERE clause
        if (entity.getName() == null) {
          // A null name binds NULL, which no row equals, so the update then changes nothing.
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getName());
        }
      }

      @Override
      public String createQuery() {
        // OR ABORT makes a constraint failure end this statement with an error and undo only its
        // changes. Every row sharing the name is updated, because the WHERE clause uses only name.
        return "UPDATE OR ABORT `Musics` SET `categoryId` = ?,`name` = ?,`soundUrlM4a` = ?,`soundUrlOgg` = ?,`localPathSound` = ?,`localPathWallpaper` = ?,`status` = ?,`price` = ?,`isPlaying` = ?,`seekbarProgress` = ?,`isSeekbarShown` = ?,`isBuffering` = ?,`isRewarded` = ? WHERE `name` = ?";
      }
    };
  }

  /**
   * Single-row write through the OR IGNORE adapter. An existing conflicting row stays as stored;
   * changing it takes updateMusic.
   */
  @Override
  public void insertMusic(Musics music) {
    database.assertNotSuspendingTransaction();
    // An exception from insert skips setTransactionSuccessful, so endTransaction rolls the write
    // back.
    database.beginTransaction();
    try {
      musicInsertionAdapter.insert(music);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Applies the name-keyed UPDATE; when no row has that name, nothing changes.
   */
  @Override
  public void updateMusic(Musics music) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // If this call throws, the line after it is skipped and only the finally step runs.
      musicUpdateAdapter.handle(music);
      // The count of changed rows that handle returns is not used, so the caller cannot tell a
      // name with no matching row from one that matched.
      database.setTransactionSuccessful();
    } finally {
      // endTransaction commits only when setTransactionSuccessful has run.
      database.endTransaction();
    }
  }

  /**
   * Reads the active rows into a new list, which is empty rather than null when none match.
   */
  @Override
  public List<Musics> getMusics() {
    // Matches only rows whose status holds 1, the value written for a true status.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM  Musics WHERE status = 1", 0);
    // There is no ORDER BY, so rows come in whatever order SQLite returns them.
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop, and reused for each row.
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSoundUrlM4a = CursorUtil.getColumnIndexOrThrow(_cursor, "soundUrlM4a");
      final int _cursorIndexOfSoundUrlOgg = CursorUtil.getColumnIndexOrThrow(_cursor, "soundUrlOgg");
      final int _cursorIndexOfLocalPathSound = CursorUtil.getColumnIndexOrThrow(_cursor, "localPathSound");
      final int _cursorIndexOfLocalPathWallpaper = CursorUtil.getColumnIndexOrThrow(_cursor, "localPathWallpaper");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfIsPlaying = CursorUtil.getColumnIndexOrThrow(_cursor, "isPlaying");
      final int _cursorIndexOfSeekbarProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "seekbarProgress");
      final int _cursorIndexOfIsSeekbarShown = CursorUtil.getColumnIndexOrThrow(_cursor, "isSeekbarShown");
      final int _cursorIndexOfIsBuffering = CursorUtil.getColumnIndexOrThrow(_cursor, "isBuffering");
      final int _cursorIndexOfIsRewarded = CursorUtil.getColumnIndexOrThrow(_cursor, "isRewarded");
      // Sized to the row count up front so the list does not grow while rows are added.
      final List<Musics> _result = new ArrayList<Musics>(_cursor.getCount());
      // A fresh Musics object is built for each row, so the list holds no shared instances.
      while (_cursor.moveToNext()) {
        final Musics _item;
        _item = new Musics();
        final String _tmpCategoryId;
        // getString returns null for a NULL column, so text fields stored as NULL read back as
        // null.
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
        final String _tmpLocalPathSound;
        _tmpLocalPathSound = _cursor.getString(_cursorIndexOfLocalPathSound);
        _item.setLocalPathSound(_tmpLocalPathSound);
        final String _tmpLocalPathWallpaper;
        _tmpLocalPathWallpaper = _cursor.getString(_cursorIndexOfLocalPathWallpaper);
        _item.setLocalPathWallpaper(_tmpLocalPathWallpaper);
        final boolean _tmpStatus;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfStatus);
        // Any nonzero stored value reads as true; only 0 reads as false.
        _tmpStatus = _tmp != 0;
        _item.setStatus(_tmpStatus);
        final float _tmpPrice;
        _tmpPrice = _cursor.getFloat(_cursorIndexOfPrice);
        // Narrows the stored REAL back to a float, so a bound 0.1f reads back as 0.1f.
        _item.setPrice(_tmpPrice);
        final boolean _tmpIsPlaying;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsPlaying);
        _tmpIsPlaying = _tmp_1 != 0;
        _item.setPlaying(_tmpIsPlaying);
        final int _tmpSeekbarProgress;
        _tmpSeekbarProgress = _cursor.getInt(_cursorIndexOfSeekbarProgress);
        _item.setSeekbarProgress(_tmpSeekbarProgress);
        final boolean _tmpIsSeekbarShown;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsSeekbarShown);
        _tmpIsSeekbarShown = _tmp_2 != 0;
        _item.setSeekbarShown(_tmpIsSeekbarShown);
        final boolean _tmpIsBuffering;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsBuffering);
        _tmpIsBuffering = _tmp_3 != 0;
        _item.setBuffering(_tmpIsBuffering);
        final boolean _tmpIsRewarded;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfIsRewarded);
        _tmpIsRewarded = _tmp_4 != 0;
        _item.setRewarded(_tmpIsRewarded);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed on both the return path and the exception path.
      _cursor.close();
      // Released after the close; Room may then reuse the query for a later call.
      _statement.release();
    }
  }

  @Override
  public List<Musics> getFavouriteMusics() {
    // A row is included when either condition holds, and there is no status filter, unlike
    // getMusics. A row with a NULL localPathSound can match only through isRewarded = 1, since a
    // comparison with NULL is never true in SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM  Musics WHERE musics.localPathSound != '' OR musics.isRewarded == 1 ", 0);
    // isRewarded == 1 matches only a stored 1, while the loop below reads any nonzero value as
    // true. A row holding 2 would read back as rewarded yet would not be selected by that clause.
    // There is no ORDER BY here either.
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Indexes are looked up by name once, before the loop, as in getMusics; a missing column
      // throws here before any row is read.
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSoundUrlM4a = CursorUtil.getColumnIndexOrThrow(_cursor, "soundUrlM4a");
      final int _cursorIndexOfSoundUrlOgg = CursorUtil.getColumnIndexOrThrow(_cursor, "soundUrlOgg");
      final int _cursorIndexOfLocalPathSound = CursorUtil.getColumnIndexOrThrow(_cursor, "localPathSound");
      final int _cursorIndexOfLocalPathWallpaper = CursorUtil.getColumnIndexOrThrow(_cursor, "localPathWallpaper");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfIsPlaying = CursorUtil.getColumnIndexOrThrow(_cursor, "isPlaying");
      final int _cursorIndexOfSeekbarProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "seekbarProgress");
      final int _cursorIndexOfIsSeekbarShown = CursorUtil.getColumnIndexOrThrow(_cursor, "isSeekbarShown");
      final int _cursorIndexOfIsBuffering = CursorUtil.getColumnIndexOrThrow(_cursor, "isBuffering");
      final int _cursorIndexOfIsRewarded = CursorUtil.getColumnIndexOrThrow(_cursor, "isRewarded");
      final List<Musics> _result = new ArrayList<Musics>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Musics _item;
        _item = new Musics();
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
        final String _tmpLocalPathSound;
        // localPathSound is copied as stored, so a row selected through isRewarded alone may carry
        // a null path.
        _tmpLocalPathSound = _cursor.getString(_cursorIndexOfLocalPathSound);
        _item.setLocalPathSound(_tmpLocalPathSound);
        final String _tmpLocalPathWallpaper;
        _tmpLocalPathWallpaper = _cursor.getString(_cursorIndexOfLocalPathWallpaper);
        _item.setLocalPathWallpaper(_tmpLocalPathWallpaper);
        final boolean _tmpStatus;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfStatus);
        // Same nonzero-is-true rule as in getMusics.
        _tmpStatus = _tmp != 0;
        _item.setStatus(_tmpStatus);
        final float _tmpPrice;
        _tmpPrice = _cursor.getFloat(_cursorIndexOfPrice);
        _item.setPrice(_tmpPrice);
        final boolean _tmpIsPlaying;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsPlaying);
        _tmpIsPlaying = _tmp_1 != 0;
        _item.setPlaying(_tmpIsPlaying);
        final int _tmpSeekbarProgress;
        _tmpSeekbarProgress = _cursor.getInt(_cursorIndexOfSeekbarProgress);
        _item.setSeekbarProgress(_tmpSeekbarProgress);
        final boolean _tmpIsSeekbarShown;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsSeekbarShown);
        _tmpIsSeekbarShown = _tmp_2 != 0;
        _item.setSeekbarShown(_tmpIsSeekbarShown);
        final boolean _tmpIsBuffering;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsBuffering);
        _tmpIsBuffering = _tmp_3 != 0;
        _item.setBuffering(_tmpIsBuffering);
        final boolean _tmpIsRewarded;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfIsRewarded);
        _tmpIsRewarded = _tmp_4 != 0;
        // isRewarded reads as true for every row that matched through the rewarded clause.
        _item.setRewarded(_tmpIsRewarded);
        _result.add(_item);
      }
      // With no matches the list is empty, not null.
      return _result;
    } finally {
      // The cursor is closed even if building an item throws part way through the rows.
      _cursor.close();
      // Released after the close; the query must not be used afterwards.
      _statement.release();
    }
  }
}
