/*
 * Keeps the sticker search history in `sticker_search_history` through suspend functions run by
 * CoroutinesRoom.execute. Writes insert one entry, delete one entry by id, or delete the entries
 * with the smallest insertedTime, each inside a transaction. Reads return all rows or the row
 * count. A compiled INSERT and two pooled DELETE statements are built in the constructor and
 * reused. Calling getItemCount and then deleteOldestItem can bound the history size, but the two
 * calls run separately and do not share a transaction.
 */
package org.elvefen.data.local.dao;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.lang.Class;
import java.lang.Exception;
import java.lang.Integer;
import java.lang.Object;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import org.elvefen.data.local.Converters;
import org.elvefen.request.models.StickerSearchHistoryData;

/**
 * Room DAO for the sticker search history, in the `sticker_search_history` table.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class StickerSearchDao_Impl extends StickerSearchDao {
  private final RoomDatabase __db;

  private final Converters __converters = new Converters();

  // Compiled INSERT reused by insertSticker; OR ABORT throws on a constraint violation instead of
  // overwriting.
  private final EntityInsertionAdapter<StickerSearchHistoryData> __insertionAdapterOfStickerSearchHistoryData;

  private final SharedSQLiteStatement __preparedStmtOfDeleteSticker;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOldestItem;


  public StickerSearchDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStickerSearchHistoryData = new EntityInsertionAdapter<StickerSearchHistoryData>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `sticker_search_history` (`id`,`title`,`name`,`insertedTime`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final StickerSearchHistoryData value) {
        stmt.bindLong(1, value.getId());
        // Title and name are bound as strings with no null branch, unlike insertedTime below.
        stmt.bindString(2, value.getTitle());
        stmt.bindString(3, value.getName());
        // A missing insertedTime is stored as SQL NULL, which affects which rows deleteOldestItem
        // removes.
        if (value.getInsertedTime() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getInsertedTime());
        }
      }
    };
    this.__preparedStmtOfDeleteSticker = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM sticker_search_history WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOldestItem = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // MIN skips NULLs, and IS matches NULL as equal, unlike =. For example, times 100, 100 and
        // 200 delete both rows at 100. If every insertedTime is NULL, MIN yields NULL and all
        // those rows are deleted. An empty table deletes nothing.
        final String _query = "DELETE FROM sticker_search_history WHERE insertedTime IS (SELECT MIN(insertedTime) FROM sticker_search_history)";
        return _query;
      }
    };
  }

  @Override
  public Object insertSticker(final StickerSearchHistoryData sticker, final Continuation<? super Unit> $completion) {
    // Runs the insert as a write inside a transaction; if it throws, endTransaction rolls it back.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfStickerSearchHistoryData.insert(sticker);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object getAllStickers(final Continuation<? super List<StickerSearchHistoryData>> $completion) {
    // No ORDER BY, so the row order, and therefore the order of the returned list, is not fixed by
    // SQL.
    final String _sql = "SELECT * FROM sticker_search_history";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);

    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<StickerSearchHistoryData>>() {
      @Override
      public List<StickerSearchHistoryData> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfInsertedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "insertedTime");
          // Pre-sized to the row count; an empty table yields an empty list, never null.
          final List<StickerSearchHistoryData> _result = new ArrayList<StickerSearchHistoryData>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final StickerSearchHistoryData _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            // Long is read only when the column is non-null, so NULL stays null instead of
            // becoming 0.
            final Long _tmpInsertedTime;
            if (_cursor.isNull(_cursorIndexOfInsertedTime)) {
              _tmpInsertedTime = null;
            } else {
              _tmpInsertedTime = _cursor.getLong(_cursorIndexOfInsertedTime);
            }
            _item = new StickerSearchHistoryData(_tmpId,_tmpTitle,_tmpName,_tmpInsertedTime);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteSticker(final int id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSticker.acquire();
        int _argIndex = 1;
        // Binds the id to the single placeholder; an id with no matching row deletes nothing and
        // raises no error.
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // The pooled statement is released even when the delete or the commit throws.
          __preparedStmtOfDeleteSticker.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getItemCount(final Continuation<? super Integer> $completion) {
    // COUNT(*) always returns exactly one row, 0 for an empty table.
    final String _sql = "SELECT COUNT(*) FROM sticker_search_history";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);

    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            // Only reached if the cursor has no row, which COUNT(*) does not produce, so callers
            // in practice receive a number.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteOldestItem(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Has no bind arguments; the subquery picks the target rows when the statement runs.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOldestItem.acquire();

        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteOldestItem.release(_stmt);
        }
      }
    }, $completion);
  }

  // Empty because Converters is created directly as a field rather than supplied by the database.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
