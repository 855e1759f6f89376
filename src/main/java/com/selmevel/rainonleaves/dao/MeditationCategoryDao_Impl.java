/*
 * Writes single Meditation_Categories rows and reads back the whole table.
 * insertMeditationCategory binds the entity into a reusable INSERT OR IGNORE statement inside a
 * transaction. getAllMeditationCategories maps every cursor row to a new entity. The adapter's
 * bind positions must follow the column list in its SQL, which differs from the Categories table
 * in both the order and the naming of the image columns.
 */
package com.selmevel.rainonleaves.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selmevel.rainonleaves.database.EntityModels.Meditation_Categories;

import java.util.ArrayList;
import java.util.List;

/**
 * Room data access for the Meditation_Categories table (RoomDbHelper_Impl keeps it as the
 * MeditationCategoryDao): one insert and one read of every row.
 */
public final class MeditationCategoryDao_Impl implements MeditationCategoryDao {
  private final RoomDatabase __db;

  /**
   * Created once in the constructor and reused by every insert; an existing conflicting row is
   * left as stored.
   */
  private final EntityInsertionAdapter<Meditation_Categories> __insertionAdapterOfMeditationCategories;

  public MeditationCategoryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMeditationCategories = new EntityInsertionAdapter<Meditation_Categories>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `Meditation_Categories` (`pk_meditation_category_id`,`position`,`time`,`status`,`name`,`background_image_xxxhdpi`,`background_image_xxhdpi`,`background_image_xhdpi`,`background_image_hdpi`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Meditation_Categories value) {
        // Position n fills the nth column of the list above, so the four image URLs go in from
        // xxxhdpi down to hdpi. None of the text fields has a null branch.
        stmt.bindString(1, value.getCategoryId());
        stmt.bindLong(2, value.getPosition());
        stmt.bindString(3, value.getTime());
        // A true status is stored as 1 and false as 0.
        stmt.bindLong(4, value.getStatus() ? 1 : 0);
        stmt.bindString(5, value.getName());
        stmt.bindString(6, value.getBackground_image_xxxhdpi());
        stmt.bindString(7, value.getBackground_image_xxhdpi());
        stmt.bindString(8, value.getBackground_image_xhdpi());
        stmt.bindString(9, value.getBackground_image_hdpi());
      }
    };
  }

  @Override
  public void insertMeditationCategory(Meditation_Categories meditationCategories) {
    __db.assertNotSuspendingTransaction();
    // An exception from insert skips setTransactionSuccessful, so endTransaction undoes the write.
    __db.beginTransaction();
    try {
      __insertionAdapterOfMeditationCategories.insert(meditationCategories);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Meditation_Categories> getAllMeditationCategories() {
    // No arguments are bound, and unlike the Categories reads this query sorts by name, not by
    // position.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Meditation_Categories ORDER BY `name` ASC", 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Meditation_Categories> _result = new ArrayList<Meditation_Categories>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Meditation_Categories _item = new Meditation_Categories();
        // Each column index is found by name again for every row; a missing column throws.
        _item.setCategoryId(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "pk_meditation_category_id")));
        _item.setPosition(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "position")));
        _item.setTime(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "time")));
        // Any nonzero stored status reads as true.
        _item.setStatus(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "status")) != 0);
        _item.setName(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "name")));
        _item.setBackground_image_xxxhdpi(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "background_image_xxxhdpi")));
        _item.setBackground_image_xxhdpi(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "background_image_xxhdpi")));
        _item.setBackground_image_xhdpi(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "background_image_xhdpi")));
        _item.setBackground_image_hdpi(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "background_image_hdpi")));
        _result.add(_item);
      }
      return _result;
    } finally {
      // Cleanup runs whether the loop finishes or throws, and the released query goes back to
      // Room's pool.
      _cursor.close();
      _statement.release();
    }
  }
}
