/*
 * Reads and writes a single cached time-zone record in the `timeZone` table through Room.
 * insertTimeZone upserts a TimeZonesList inside a transaction, with the insertion adapter binding
 * its id, its serialized zone list and its expiry. getTimeZonesList reads the table back, rebuilds
 * only the first row into a TimeZonesList and returns null when the table is empty. The one
 * Converters instance is shared by both paths, so the list is stored as text and parsed back
 * through it.
 */
package org.elvefen.business.worktimesettings.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

import org.elvefen.data.local.Converters;
import org.elvefen.request.models.TimeZonesList;

@SuppressWarnings({"unchecked", "deprecation"})
public final class WorkTimeSettingsDao_Impl implements WorkTimeSettingsDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<TimeZonesList> __insertionAdapterOfTimeZonesList;

  private final Converters __converters = new Converters();

  public WorkTimeSettingsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The adapter's statement is INSERT OR REPLACE, so inserting a record whose id already exists
    // replaces that row instead of failing on the key.
    this.__insertionAdapterOfTimeZonesList = new EntityInsertionAdapter<TimeZonesList>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `timeZone` (`id`,`timezones`,`expire`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TimeZonesList value) {
        // A null id is bound as SQL NULL rather than unboxed, which would throw a
        // NullPointerException.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        // The zone list cannot be bound directly, so Converters turns it into one string column; a
        // null result is stored as NULL.
        final String _tmp = __converters.fromTimeZoneList(value.getTimezones());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        if (value.getExpire() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getExpire());
        }
      }
    };
  }

  @Override
  public void insertTimeZone(final TimeZonesList timeZonesList) {
    // The write runs in an explicit transaction and is committed only when
    // setTransactionSuccessful is reached; endTransaction in finally rolls back if insert throws.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfTimeZonesList.insert(timeZonesList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public TimeZonesList getTimeZonesList() {
    final String _sql = "SELECT * FROM timezone";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTimezones = CursorUtil.getColumnIndexOrThrow(_cursor, "timezones");
      final int _cursorIndexOfExpire = CursorUtil.getColumnIndexOrThrow(_cursor, "expire");
      final TimeZonesList _result;
      // Only the first row is mapped, so when several rows exist the others are ignored.
      if(_cursor.moveToFirst()) {
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final List _tmpTimezones;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfTimezones)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfTimezones);
        }
        // A NULL column skips the converter and leaves the rebuilt record with a null list.
        _tmpTimezones = _tmp == null ? null : __converters.toTimeZoneList(_tmp);
        final Long _tmpExpire;
        if (_cursor.isNull(_cursorIndexOfExpire)) {
          _tmpExpire = null;
        } else {
          _tmpExpire = _cursor.getLong(_cursorIndexOfExpire);
        }
        _result = new TimeZonesList(_tmpId,_tmpTimezones,_tmpExpire);
      } else {
        // An empty table yields null, so callers must handle a missing record.
        _result = null;
      }
      return _result;
    } finally {
      // Both the cursor and the pooled query are released on every exit path, including when a
      // column lookup throws.
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
