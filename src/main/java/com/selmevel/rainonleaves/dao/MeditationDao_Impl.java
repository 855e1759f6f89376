/*
 * Maps Meditations entities to and from their SQLite table through Room. insertMeditations adds a
 * list through the INSERT OR IGNORE adapter. insertMeditation sends one entity through the UPDATE
 * adapter, so it only rewrites a row already stored under the same id and never adds one.
 * countMeditations returns the progress column of the matching row, and getMeditations returns the
 * active rows of one category. Both writes run inside a Room transaction. Both reads acquire a
 * pooled query, bind their single argument with a null branch, and close the cursor and release
 * the query in finally.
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

import com.selmevel.rainonleaves.database.EntityModels.Meditations;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements MeditationDao against the `Meditations` table. Both adapters bind the same 21 entity
 * fields in the same order. That order must stay in step with the column lists in their SQL
 * strings, because placeholder n takes the value bound at position n.
 */
public final class MeditationDao_Impl implements MeditationDao {
    /**
     * Shared by both adapters and all four methods; it supplies the transactions and runs the
     * queries.
     */
    private final RoomDatabase database;

    /**
     * Created once in the constructor and reused by every insertMeditations call.
     */
    private final EntityInsertionAdapter<Meditations> meditationInsertionAdapter;

    /**
     * Used only by insertMeditation; it binds 22 values for the id-keyed UPDATE.
     */
    private final EntityDeletionOrUpdateAdapter<Meditations> meditationUpdateAdapter;

    /**
     * Both adapters are tied to the same database instance, so their writes join the transactions
     * that the methods below open.
     */
    public MeditationDao_Impl(final RoomDatabase database) {
        this.database = database;
        // Statement for writing whole Meditations rows. Positions 1 to 21 follow the column list
        // of the INSERT OR IGNORE below. A new entity column has to be added here, in that SQL, in
        // the update adapter and in the reading code of getMeditations.
        this.meditationInsertionAdapter = new EntityInsertionAdapter<Meditations>(database) {
            // Called by the adapter once for each entity in the list, with statement positions
            // numbered from 1.
            @Override
            public void bind(SupportSQLiteStatement statement, Meditations entity) {
                // Nullable text fields take a separate branch when null. Primitive fields such as
                // position, price and progress are bound directly with no null check.
                if (entity.getMeditationId() == null) {
                    // A null id is written as SQL NULL rather than skipped, which keeps positions
                    // 2 to 21 where the column list expects them.
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.getMeditationId());
                }
                if (entity.getCategoryId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getCategoryId());
                }
                if (entity.getCategoryName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getCategoryName());
                }
                if (entity.getName() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getName());
                }
                // position is widened to a long for bindLong; getMeditations reads it back with
                // getInt.
                statement.bindLong(5, entity.getPosition());
                // price is bound as a double and read back with getFloat, so a float such as 0.1f
                // comes back as 0.1f.
                statement.bindDouble(6, entity.getPrice());
                if (entity.getSoundUrlOgg() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getSoundUrlOgg());
                }
                final int _tmp;
                // Booleans are stored as integers: true as 1, false as 0. getMeditations turns
                // them back with a nonzero test.
                _tmp = entity.getStatus() ? 1 : 0;
                statement.bindLong(8, (long) _tmp);
                if (entity.getTime() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.getTime());
                }
                if (entity.getType() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.getType());
                }
                if (entity.getWallpaperUrlxxxhdpi() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, entity.getWallpaperUrlxxxhdpi());
                }
                if (entity.getWallpaperUrlxxhdpi() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, entity.getWallpaperUrlxxhdpi());
                }
                if (entity.getWallpaperUrlxhdpi() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, entity.getWallpaperUrlxhdpi());
                }
                if (entity.getWallpaperUrlhdpi() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, entity.getWallpaperUrlhdpi());
                }
                if (entity.getLocalPathMeditation() == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, entity.getLocalPathMeditation());
                }
                if (entity.getLocalPathMeditationWallpaper() == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, entity.getLocalPathMeditationWallpaper());
                }
                final int _tmp_1;
                _tmp_1 = entity.isSelected() ? 1 : 0;
                // Positions 17 to 20 hold four flags as 1 or 0, in the order isSelected,
                // isPlaying, isBuffering, isRewarded.
                statement.bindLong(17, (long) _tmp_1);
                final int _tmp_2;
                _tmp_2 = entity.isPlaying() ? 1 : 0;
                statement.bindLong(18, (long) _tmp_2);
                final int _tmp_3;
                _tmp_3 = entity.isBuffering() ? 1 : 0;
                statement.bindLong(19, (long) _tmp_3);
                final int _tmp_4;
                _tmp_4 = entity.isRewarded() ? 1 : 0;
                statement.bindLong(20, (long) _tmp_4);
                // progress, the value that countMeditations returns, goes last at position 21.
                statement.bindLong(21, entity.getProgress());
            }

            @Override
            public String createQuery() {
                // With OR IGNORE, a row that would break a primary key or unique constraint of the
                // table is skipped without an error. The stored row keeps its old values, so this
                // statement never overwrites an existing row.
                return "INSERT OR IGNORE INTO `Meditations` (`pk_meditation_id`,`fk_meditation_category_id`,`categoryName`,`name`,`position`,`price`,`soundUrlOgg`,`status`,`time`,`type`,`wallpaperUrlxxxhdpi`,`wallpaperUrlxxhdpi`,`wallpaperUrlxhdpi`,`wallpaperUrlhdpi`,`localPathMeditation`,`localPathMeditationWallpaper`,`isSelected`,`isPlaying`,`isBuffering`,`isRewarded`,`progress`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }
        };
        // Statement that rewrites every column of the row whose pk_meditation_id equals the
        // entity's id. It binds 22 values: the 21 column values in the same order as the insert,
        // then the id again for the WHERE clause.
        this.meditationUpdateAdapter = new EntityDeletionOrUpdateAdapter<Meditations>(database) {
            // Called by handle once per entity. Positions 1 to 21 feed the SET list and position
            // 22 feeds the WHERE clause.
            @Override
            public void bind(SupportSQLiteStatement statement, Meditations entity) {
                if (entity.getMeditationId() == null) {
                    // Positions 1 to 21 repeat the insert adapter exactly, so a change to one bind
                    // method has to be made in the other too.
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.getMeditationId());
                }
                if (entity.getCategoryId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getCategoryId());
                }
                if (entity.getCategoryName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getCategoryName());
                }
                if (entity.getName() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getName());
                }
                statement.bindLong(5, entity.getPosition());
                // price is widened to a double here in the same way as in the insert adapter.
                statement.bindDouble(6, entity.getPrice());
                if (entity.getSoundUrlOgg() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getSoundUrlOgg());
                }
                final int _tmp;
                _tmp = entity.getStatus() ? 1 : 0;
                statement.bindLong(8, (long) _tmp);
                if (entity.getTime() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.getTime());
                }
                if (entity.getType() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.getType());
                }
                if (entity.getWallpaperUrlxxxhdpi() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, entity.getWallpaperUrlxxxhdpi());
                }
                if (entity.getWallpaperUrlxxhdpi() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, entity.getWallpaperUrlxxhdpi());
                }
                if (entity.getWallpaperUrlxhdpi() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, entity.getWallpaperUrlxhdpi());
                }
                if (entity.getWallpaperUrlhdpi() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, entity.getWallpaperUrlhdpi());
                }
                if (entity.getLocalPathMeditation() == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, entity.getLocalPathMeditation());
                }
                if (entity.getLocalPathMeditationWallpaper() == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, entity.getLocalPathMeditationWallpaper());
                }
                final int _tmp_1;
                _tmp_1 = entity.isSelected() ? 1 : 0;
                statement.bindLong(17, (long) _tmp_1);
                final int _tmp_2;
                _tmp_2 = entity.isPlaying() ? 1 : 0;
                statement.bindLong(18, (long) _tmp_2);
                final int _tmp_3;
                _tmp_3 = entity.isBuffering() ? 1 : 0;
                statement.bindLong(19, (long) _tmp_3);
                final int _tmp_4;
                _tmp_4 = entity.isRewarded() ? 1 : 0;
                statement.bindLong(20, (long) _tmp_4);
                statement.bindLong(21, entity.getProgress());
                // Key for the WHERE clause
                if (entity.getMeditationId() == null) {
                    // A null id binds NULL, and pk_meditation_id = NULL is never true in SQL, so
                    // such an entity updates no row.
                    statement.bindNull(22);
                } else {
                    statement.bindString(22, entity.getMeditationId());
                }
            }

            @Override
            public String createQuery() {
                // The SET list also assigns pk_meditation_id from the same getter as the WHERE
                // value, so the key is rewritten with its own value. OR ABORT makes a constraint
                // failure end this statement with an error and undo only this statement's changes.
                return "UPDATE OR ABORT `Meditations` SET `pk_meditation_id` = ?,`fk_meditation_category_id` = ?,`categoryName` = ?,`name` = ?,`position` = ?,`price` = ?,`soundUrlOgg` = ?,`status` = ?,`time` = ?,`type` = ?,`wallpaperUrlxxxhdpi` = ?,`wallpaperUrlxxhdpi` = ?,`wallpaperUrlxhdpi` = ?,`wallpaperUrlhdpi` = ?,`localPathMeditation` = ?,`localPathMeditationWallpaper` = ?,`isSelected` = ?,`isPlaying` = ?,`isBuffering` = ?,`isRewarded` = ?,`progress` = ? WHERE `pk_meditation_id` = ?";
            }
        };
    }

    /**
     * Passes the whole list to the insertion adapter, whose statement is INSERT OR IGNORE. Entries
     * whose key already exists keep their stored values rather than the ones in the list.
     */
    @Override
    public void insertMeditations(List<Meditations> meditation) {
        // One transaction covers the whole list, so a failure other than an ignored conflict rolls
        // back every row of the call. For example, with entries A, B and C where only B's id is
        // already stored, A and C are added and B is skipped.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // If this call throws, the line after it is skipped and only the finally step runs.
            meditationInsertionAdapter.insert(meditation);
            database.setTransactionSuccessful();
        } finally {
            // endTransaction commits only when setTransactionSuccessful has run, and rolls back
            // otherwise.
            database.endTransaction();
        }
    }

    /**
     * Looks up a row by key and returns its progress column; the result is a stored int, not a
     * number of rows.
     */
    @Override
    public int countMeditations(String id) {
        // SELECT * pulls every column, but only progress is read, and only from the first row.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Meditations WHERE pk_meditation_id = (?)", 1);
        // A null id binds NULL, which no row equals, so the result is then 0.
        if (id == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, id);
        }
        // Room runs this check before every query and transaction in this class, to make sure the
        // call does not come from inside a suspending transaction.
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _result;
            // An id with no matching row gives 0.
            if (_cursor.moveToFirst()) {
                // A matching row with progress 40 gives 40, and one with progress 0 gives 0, the
                // same result as no match at all.
                _result = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "progress"));
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            // The cursor is closed on both the return path and the exception path.
            _cursor.close();
            // After release Room may reuse the query object, so it must not be touched again.
            _statement.release();
        }
    }

    /**
     * Applies the id-keyed UPDATE inside a transaction; an entity whose id has no stored row is
     * not written at all.
     */
    @Override
    public void insertMeditation(Meditations meditation) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // handle returns the number of rows it changed, but the count is dropped here, so
            // callers cannot tell whether the id matched.
            meditationUpdateAdapter.handle(meditation);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns the rows of the given category whose status column holds 1, the value written for a
     * true status. The list is empty, not null, when nothing matches.
     */
    @Override
    public List<Meditations> getMeditations(String qCategoryId) {
        // Only a stored status of exactly 1 matches. A row holding 2 would read as true in the
        // loop below, yet it is left out by this filter.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Meditations WHERE fk_meditation_category_id = (?) AND status =1", 1);
        // A null category binds NULL, which no row equals, so the result is then an empty list.
        if (qCategoryId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, qCategoryId);
        }
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            // Column positions are looked up by name once, before the loop, and reused for every
            // row. Reading therefore does not depend on the column order that SELECT * yields.
            final int _cursorIndexOfMeditationId = CursorUtil.getColumnIndexOrThrow(_cursor, "pk_meditation_id");
            final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "fk_meditation_category_id");
            final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryName");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
            final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
            final int _cursorIndexOfSoundUrlOgg = CursorUtil.getColumnIndexOrThrow(_cursor, "soundUrlOgg");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfWallpaperUrlxxxhdpi = CursorUtil.getColumnIndexOrThrow(_cursor, "wallpaperUrlxxxhdpi");
            final int _cursorIndexOfWallpaperUrlxxhdpi = CursorUtil.getColumnIndexOrThrow(_cursor, "wallpaperUrlxxhdpi");
            final int _cursorIndexOfWallpaperUrlxhdpi = CursorUtil.getColumnIndexOrThrow(_cursor, "wallpaperUrlxhdpi");
            final int _cursorIndexOfWallpaperUrlhdpi = CursorUtil.getColumnIndexOrThrow(_cursor, "wallpaperUrlhdpi");
            final int _cursorIndexOfLocalPathMeditation = CursorUtil.getColumnIndexOrThrow(_cursor, "localPathMeditation");
            final int _cursorIndexOfLocalPathMeditationWallpaper = CursorUtil.getColumnIndexOrThrow(_cursor, "localPathMeditationWallpaper");
            final int _cursorIndexOfIsSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "isSelected");
            final int _cursorIndexOfIsPlaying = CursorUtil.getColumnIndexOrThrow(_cursor, "isPlaying");
            final int _cursorIndexOfIsBuffering = CursorUtil.getColumnIndexOrThrow(_cursor, "isBuffering");
            final int _cursorIndexOfIsRewarded = CursorUtil.getColumnIndexOrThrow(_cursor, "isRewarded");
            // getColumnIndexOrThrow fails before any row is read if the result lacks any of these
            // 21 columns.
            final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
            // Sized to the row count up front so the list does not grow while rows are added.
            final List<Meditations> _result = new ArrayList<Meditations>(_cursor.getCount());
            // moveToNext starts before the first row, so the loop also covers a single-row result
            // and ends at once on an empty one.
            while (_cursor.moveToNext()) {
                final Meditations _item;
                // A fresh entity is built for each row, so entries in the returned list share no
                // state.
                _item = new Meditations();
                final String _tmpMeditationId;
                // getString gives null for a NULL column, so text fields bound as NULL on insert
                // come back as null.
                _tmpMeditationId = _cursor.getString(_cursorIndexOfMeditationId);
                _item.setMeditationId(_tmpMeditationId);
                final String _tmpCategoryId;
                _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
                _item.setCategoryId(_tmpCategoryId);
                final String _tmpCategoryName;
                _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
                _item.setCategoryName(_tmpCategoryName);
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                _item.setName(_tmpName);
                final int _tmpPosition;
                // position comes back through getInt, matching the int it was before bindLong
                // widened it.
                _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
                _item.setPosition(_tmpPosition);
                final float _tmpPrice;
                // price is narrowed from the stored REAL back to a float.
                _tmpPrice = _cursor.getFloat(_cursorIndexOfPrice);
                _item.setPrice(_tmpPrice);
                final String _tmpSoundUrlOgg;
                _tmpSoundUrlOgg = _cursor.getString(_cursorIndexOfSoundUrlOgg);
                _item.setSoundUrlOgg(_tmpSoundUrlOgg);
                final boolean _tmpStatus;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfStatus);
                // Any nonzero stored value reads as true, for example 1 or 2; only 0 reads as
                // false. The same rule applies to the four flags below.
                _tmpStatus = _tmp != 0;
                _item.setStatus(_tmpStatus);
                final String _tmpTime;
                _tmpTime = _cursor.getString(_cursorIndexOfTime);
                _item.setTime(_tmpTime);
                final String _tmpType;
                _tmpType = _cursor.getString(_cursorIndexOfType);
                _item.setType(_tmpType);
                final String _tmpWallpaperUrlxxxhdpi;
                _tmpWallpaperUrlxxxhdpi = _cursor.getString(_cursorIndexOfWallpaperUrlxxxhdpi);
                _item.setWallpaperUrlxxxhdpi(_tmpWallpaperUrlxxxhdpi);
                final String _tmpWallpaperUrlxxhdpi;
                _tmpWallpaperUrlxxhdpi = _cursor.getString(_cursorIndexOfWallpaperUrlxxhdpi);
                _item.setWallpaperUrlxxhdpi(_tmpWallpaperUrlxxhdpi);
                final String _tmpWallpaperUrlxhdpi;
                _tmpWallpaperUrlxhdpi = _cursor.getString(_cursorIndexOfWallpaperUrlxhdpi);
                _item.setWallpaperUrlxhdpi(_tmpWallpaperUrlxhdpi);
                final String _tmpWallpaperUrlhdpi;
                _tmpWallpaperUrlhdpi = _cursor.getString(_cursorIndexOfWallpaperUrlhdpi);
                _item.setWallpaperUrlhdpi(_tmpWallpaperUrlhdpi);
                final String _tmpLocalPathMeditation;
                _tmpLocalPathMeditation = _cursor.getString(_cursorIndexOfLocalPathMeditation);
                _item.setLocalPathMeditation(_tmpLocalPathMeditation);
                final String _tmpLocalPathMeditationWallpaper;
                _tmpLocalPathMeditationWallpaper = _cursor.getString(_cursorIndexOfLocalPathMeditationWallpaper);
                _item.setLocalPathMeditationWallpaper(_tmpLocalPathMeditationWallpaper);
                final boolean _tmpIsSelected;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfIsSelected);
                _tmpIsSelected = _tmp_1 != 0;
                _item.setSelected(_tmpIsSelected);
                final boolean _tmpIsPlaying;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfIsPlaying);
                _tmpIsPlaying = _tmp_2 != 0;
                _item.setPlaying(_tmpIsPlaying);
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
                final int _tmpProgress;
                // progress is read as an int, the same value that countMeditations returns for
                // this row's id.
                _tmpProgress = _cursor.getInt(_cursorIndexOfProgress);
                _item.setProgress(_tmpProgress);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed even if building an item throws part way through the rows.
            _cursor.close();
            // Releasing after the close lets Room reuse the query object for a later call.
            _statement.release();
        }
    }
}
