/*
 * Implements ReportCategoryDao on one RoomDatabase. Insert, update and delete adapters and two
 * shared delete statements are built once in the constructor and reused on every call. Each write
 * runs inside its own transaction that is marked successful only after the statement succeeds.
 * Each read takes a pooled query, maps every cursor row into a model, and closes the cursor and
 * releases the query in finally. The subs column of complaintCategories is stored as one string
 * through Converters, which are used in both directions.
 */
package org.elvefen.report.dao;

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
import org.elvefen.report.models.Complaint;
import org.elvefen.report.models.ComplaintCategory;
import org.elvefen.request.models.UserReportCategory;

/**
 * Room DAO for the cached report categories, in the `complaintCategories` and `userReportCategory` tables.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ReportCategoryDao_Impl implements ReportCategoryDao {
  // The database that owns the transactions and that every adapter and statement is bound to.
  private final RoomDatabase __db;

  // One converter instance serves both the subs bindings on write and the subs parsing on read.
  private final Converters __converters = new Converters();

  // OR ABORT: inserting a category whose key is already present fails with a constraint error.
  private final EntityInsertionAdapter<ComplaintCategory> __insertionAdapterOfComplaintCategory;

  // OR REPLACE: inserting an existing user report category overwrites the stored row.
  private final EntityInsertionAdapter<UserReportCategory> __insertionAdapterOfUserReportCategory;

  // Matches rows on id and type together.
  private final EntityDeletionOrUpdateAdapter<ComplaintCategory> __updateAdapterOfComplaintCategory;

  private final EntityDeletionOrUpdateAdapter<ComplaintCategory> __deleteAdapterOfComplaintCategory;

  // Shared statements are compiled once and handed out through acquire and release, so concurrent
  // callers do not use one at the same time.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllByType;

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;


  // Only prepares the SQL holders; nothing touches the database until a method is called.
  public ReportCategoryDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfComplaintCategory = new EntityInsertionAdapter<ComplaintCategory>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `complaintCategories` (`id`,`name`,`subs`,`type`,`expire`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final ComplaintCategory value) {
        // Bind indexes are 1-based and follow the column order in the INSERT text.
        stmt.bindLong(1, value.getId());
        stmt.bindString(2, value.getName());
        // When the converter returns null, the column is bound as NULL, so subs may be stored
        // empty.
        final String _tmp3 = __converters.fromComplaintList(value.getSubs());
        if (_tmp3 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp3);
        }
        stmt.bindLong(4, value.getType());
        stmt.bindLong(5, value.getExpire());
      }
    };
    this.__insertionAdapterOfUserReportCategory = new EntityInsertionAdapter<UserReportCategory>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `userReportCategory` (`id`,`name`,`expire`) VALUES (?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final UserReportCategory value) {
        stmt.bindLong(1, value.getId());
        stmt.bindString(2, value.getName());
        stmt.bindLong(3, value.getExpire());
      }
    };
    this.__updateAdapterOfComplaintCategory = new EntityDeletionOrUpdateAdapter<ComplaintCategory>(__db) {
      @Override
      public String createQuery() {
        // Positions 1 to 5 set the columns and positions 6 and 7 locate the row by the entity's
        // own id and type. An update therefore changes only name, subs and expire of an existing
        // row.
        return "UPDATE OR ABORT `complaintCategories` SET `id` = ?,`name` = ?,`subs` = ?,`type` = ?,`expire` = ? WHERE `id` = ? AND `type` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final ComplaintCategory value) {
        stmt.bindLong(1, value.getId());
        stmt.bindString(2, value.getName());
        final String _tmp3 = __converters.fromComplaintList(value.getSubs());
        if (_tmp3 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp3);
        }
        stmt.bindLong(4, value.getType());
        stmt.bindLong(5, value.getExpire());
        // Example: ComplaintCategory with id 3 and type 1 updates only the row with id 3 and type
        // 1; if no such row exists, nothing changes and no error is raised.
        stmt.bindLong(6, value.getId());
        stmt.bindLong(7, value.getType());
      }
    };
    this.__deleteAdapterOfComplaintCategory = new EntityDeletionOrUpdateAdapter<ComplaintCategory>(__db) {
      @Override
      public String createQuery() {
        // Removes only the row whose id and type both match the entity.
        return "DELETE FROM `complaintCategories` WHERE `id` = ? AND `type` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final ComplaintCategory value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getType());
      }
    };
    this.__preparedStmtOfDeleteAllByType = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every category of the given type.
        final String _query = "DELETE FROM complaintCategories WHERE type = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matches on id alone, so rows with that id are removed whatever their type.
        final String _query = "DELETE FROM complaintCategories WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final ComplaintCategory complaintCategory) {
    // Room check that this blocking call is not made from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfComplaintCategory.insert(complaintCategory);
      // Reached only if the insert did not throw; without it, endTransaction rolls the work back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertList(final List<ComplaintCategory> reportCategories) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is one transaction. If the fourth of five categories hits an existing key,
      // the insert throws and none of the five are kept.
      __insertionAdapterOfComplaintCategory.insert(reportCategories);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertUserReportCategories(final List<UserReportCategory> userReportCategories) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // OR REPLACE here, so re-inserting a refreshed list overwrites earlier rows rather than
      // failing.
      __insertionAdapterOfUserReportCategory.insert(userReportCategories);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<UserReportCategory> getUserReportCategories() {
    final String _sql = "SELECT * FROM userReportCategory";
    // A pooled query with no arguments; it is returned to the pool in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);

    __db.assertNotSuspendingTransaction();
    // false asks for no copy of the cursor, and null means no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Fails before any row is read if a column is missing from the result.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfExpire = CursorUtil.getColumnIndexOrThrow(_cursor, "expire");
      // Pre-sized to the row count; an empty table yields an empty list, never null.
      final List<UserReportCategory> _result = new ArrayList<UserReportCategory>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final UserReportCategory _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final long _tmpExpire;
        _tmpExpire = _cursor.getLong(_cursorIndexOfExpire);
        _item = new UserReportCategory(_tmpId,_tmpName,_tmpExpire);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ComplaintCategory getFirstByType(final int type) {
    // LIMIT 1 without ORDER BY, so which matching row comes back is up to SQLite.
    final String _sql = "SELECT * FROM complaintCategories WHERE type = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, type);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSubs = CursorUtil.getColumnIndexOrThrow(_cursor, "subs");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfExpire = CursorUtil.getColumnIndexOrThrow(_cursor, "expire");
      final ComplaintCategory _result;
      if (_cursor.moveToFirst()) {
        final ComplaintCategory _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final List<Complaint> _tmpSubs;
        final String _tmpSubs_json;
        // A NULL column reaches the converter as null, and its result goes straight into the
        // model.
        if (_cursor.isNull(_cursorIndexOfSubs)) {
          _tmpSubs_json = null;
        } else {
          _tmpSubs_json = _cursor.getString(_cursorIndexOfSubs);
        }
        _tmpSubs = __converters.toComplaintList(_tmpSubs_json);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final long _tmpExpire;
        _tmpExpire = _cursor.getLong(_cursorIndexOfExpire);
        _item = new ComplaintCategory(_tmpId,_tmpName,_tmpSubs,_tmpType,_tmpExpire);
        _result = _item;
      } else {
        // No matching row gives null to the caller.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteAllByType(final int type) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is taken before the transaction, and the outer finally returns it even
    // if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllByType.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, type);
    try {
      __db.beginTransaction();
      try {
        // The count of deleted rows is ignored; zero matches is not an error.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAllByType.release(_stmt);
    }
  }

  @Override
  public List<ComplaintCategory> getByTypeList(final int type) {
    final String _sql = "SELECT * FROM complaintCategories WHERE type = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, type);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSubs = CursorUtil.getColumnIndexOrThrow(_cursor, "subs");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfExpire = CursorUtil.getColumnIndexOrThrow(_cursor, "expire");
      // Same row mapping as getFirstByType, but every row of the type is returned.
      final List<ComplaintCategory> _result = new ArrayList<ComplaintCategory>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ComplaintCategory _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final List<Complaint> _tmpSubs;
        final String _tmpSubs_json;
        if (_cursor.isNull(_cursorIndexOfSubs)) {
          _tmpSubs_json = null;
        } else {
          _tmpSubs_json = _cursor.getString(_cursorIndexOfSubs);
        }
        _tmpSubs = __converters.toComplaintList(_tmpSubs_json);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final long _tmpExpire;
        _tmpExpire = _cursor.getLong(_cursorIndexOfExpire);
        _item = new ComplaintCategory(_tmpId,_tmpName,_tmpSubs,_tmpType,_tmpExpire);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ComplaintCategory> getList() {
    // Returns the categories of every type.
    final String _sql = "SELECT * FROM complaintCategories";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);

    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSubs = CursorUtil.getColumnIndexOrThrow(_cursor, "subs");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfExpire = CursorUtil.getColumnIndexOrThrow(_cursor, "expire");
      final List<ComplaintCategory> _result = new ArrayList<ComplaintCategory>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ComplaintCategory _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final List<Complaint> _tmpSubs;
        final String _tmpSubs_json;
        if (_cursor.isNull(_cursorIndexOfSubs)) {
          _tmpSubs_json = null;
        } else {
          _tmpSubs_json = _cursor.getString(_cursorIndexOfSubs);
        }
        _tmpSubs = __converters.toComplaintList(_tmpSubs_json);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final long _tmpExpire;
        _tmpExpire = _cursor.getLong(_cursorIndexOfExpire);
        _item = new ComplaintCategory(_tmpId,_tmpName,_tmpSubs,_tmpType,_tmpExpire);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void update(final ComplaintCategory complaintCategory) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The bound UPDATE runs inside the transaction; a row that does not exist is left absent.
      __updateAdapterOfComplaintCategory.handle(complaintCategory);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final ComplaintCategory complaintCategory) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Deleting a category that is not stored changes nothing.
      __deleteAdapterOfComplaintCategory.handle(complaintCategory);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteById(final int id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    // Bound into the shared statement before the transaction starts.
    _stmt.bindLong(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
