/*
 * Persists and reads Categories rows through one RoomDatabase. insertCategory hands an entity to a
 * reusable insertion statement inside a transaction. The three reads all go through the private
 * query helper, which binds a single string, walks the cursor and builds a new Categories object
 * for each row. Bind positions in the adapter must follow the column list of its INSERT, while the
 * reads find columns by name. Every read orders by position ascending and returns an empty list
 * when nothing matches.
 */
package com.selmevel.rainonleaves.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selmevel.rainonleaves.database.EntityModels.Categories;

import java.util.ArrayList;
import java.util.List;

/**
 * Room data access for the Categories table: one insert and three filtered reads.
 */
public final class CategoryDao_Impl implements CategoryDao {
  private final RoomDatabase __db;

  /**
   * Built once in the constructor and reused for every insertCategory call. With OR IGNORE, a row
   * that breaks a key or unique constraint is skipped and the stored row keeps its values.
   */
  private final EntityInsertionAdapter<Categories> __insertionAdapterOfCategories;

  public CategoryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCategories = new EntityInsertionAdapter<Categories>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `Categories` (`pk_categoryId`,`created`,`description`,`name`,`position`,`updated`,`backgroundImageUrlHDPI`,`backgroundImageUrlXHDPI`,`backgroundImageUrlXXHDPI`,`backgroundImageUrlXXXHDPI`,`status`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Categories value) {
        // Positions 1 to 11 follow the column list above. Text fields are bound with bindString
        // and have no null branch here.
        stmt.bindString(1, value.getCategoryId());
        stmt.bindString(2, value.getCreated());
        stmt.bindString(3, value.getDescription());
        stmt.bindString(4, value.getName());
        stmt.bindLong(5, value.getPosition());
        stmt.bindString(6, value.getUpdated());
        stmt.bindString(7, value.getBackground_image_hdpi());
        stmt.bindString(8, value.getBackground_image_xhdpi());
        stmt.bindString(9, value.getBackground_image_xxhdpi());
        stmt.bindString(10, value.getBackground_image_xxxhdpi());
        // Stored as 1 or 0; the query helper reads any nonzero value as true.
        stmt.bindLong(11, value.getStatus() ? 1 : 0);
      }
    };
  }

  @Override
  public void insertCategory(Categories categories) {
    __db.assertNotSuspendingTransaction();
    // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the write
    // back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfCategories.insert(categories);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Categories> getCategories(String categoryName) {
    return query("SELECT * FROM Categories WHERE `name` = (?) ORDER BY `position` ASC", categoryName);
  }

  @Override
  public List<Categories> getCategoriesByKey(String name) {
    return query("SELECT * FROM Categories WHERE `pk_categoryId` = (?) ORDER BY `position` ASC", name);
  }

  @Override
  public List<Categories> findCachedCategories(String name) {
    // Returns every row except the one whose key equals the argument.
    return query("SELECT * FROM Categories WHERE `pk_categoryId` != (?) ORDER BY `position` ASC", name);
  }

  private List<Categories> query(String _sql, String arg) {
    // The statement has one placeholder, filled from arg by bindString with no null branch.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, arg);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Categories> _result = new ArrayList<Categories>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Categories _item = new Categories();
        // Column indexes are looked up by name again on every row, so a missing column throws
        // rather than reading the wrong one.
        _item.setCategoryId(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "pk_categoryId")));
        _item.setCreated(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "created")));
        _item.setDescription(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "description")));
        _item.setName(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "name")));
        _item.setPosition(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "position")));
        _item.setUpdated(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "updated")));
        _item.setBackground_image_hdpi(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "backgroundImageUrlHDPI")));
        _item.setBackground_image_xhdpi(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "backgroundImageUrlXHDPI")));
        _item.setBackground_image_xxhdpi(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "backgroundImageUrlXXHDPI")));
        _item.setBackground_image_xxxhdpi(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "backgroundImageUrlXXXHDPI")));
        _item.setStatus(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "status")) != 0);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs on both the return path and the exception path; release hands the query back to Room
      // for reuse.
      _cursor.close();
      _statement.release();
    }
  }
}
