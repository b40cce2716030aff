/*
 * Stores and queries birthday contacts for ContactsBirthdayDao through Room. The constructor
 * builds one insertion adapter and three reusable update or delete statements. Each method binds
 * its arguments and runs through CoroutinesRoom.execute, which suspends the caller until the
 * database work finishes. Writes run inside a transaction that commits only after
 * setTransactionSuccessful. Reads map each cursor row into a ContactsBirthdayResponse and release
 * the cursor and query in finally. Rows are scoped to a day through the insertedTime string, which
 * the reads filter on and deleteAllExceptToday prunes by.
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
import org.elvefen.request.models.ContactsBirthdayResponse;

/**
 * Room DAO for contacts whose birthday is today, in the `contacts_birthday` table.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ContactsBirthdayDao_Impl extends ContactsBirthdayDao {
  // The database that every statement here runs on; its begin and end transaction calls bracket
  // each write.
  private final RoomDatabase __db;

  private final Converters __converters = new Converters();

  // Built once in the constructor and reused by every insertBirthdayContacts call. Its bind method
  // fills the ten placeholders of the INSERT from one ContactsBirthdayResponse.
  private final EntityInsertionAdapter<ContactsBirthdayResponse> __insertionAdapterOfContactsBirthdayResponse;

  // Shared statements compile their SQL on first use and are reused afterwards. Each acquire in
  // this class is paired with a release in a finally block, so the statement is free for the next
  // call.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllExceptToday;

  private final SharedSQLiteStatement __preparedStmtOfCancelBirthdayByUUID;

  private final SharedSQLiteStatement __preparedStmtOfCancelBirthdayChatByUUID;


  public ContactsBirthdayDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfContactsBirthdayResponse = new EntityInsertionAdapter<ContactsBirthdayResponse>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a row that breaks a unique or primary-key constraint throw. Inside
        // insertBirthdayContacts the transaction is then never marked successful, so no row of
        // that batch is kept.
        return "INSERT OR ABORT INTO `contacts_birthday` (`username`,`profileName`,`avatar`,`userId`,`birthday`,`uuid`,`contactName`,`isCancel`,`isCancelChat`,`insertedTime`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final ContactsBirthdayResponse value) {
        // Placeholders are 1-based and follow the column list above. Each nullable string goes in
        // as SQL NULL when absent, since bindString does not accept null.
        if (value.getUsername() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUsername());
        }
        if (value.getProfileName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getProfileName());
        }
        if (value.getAvatar() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getAvatar());
        }
        // userId is a primitive, so it is always bound and never stored as NULL.
        stmt.bindLong(4, value.getUserId());
        if (value.getBirthday() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getBirthday());
        }
        if (value.getUuid() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getUuid());
        }
        if (value.getContactName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getContactName());
        }
        // Booleans are stored as integers, 1 for true and 0 for false; the reads turn any nonzero
        // value back into true.
        final int _tmp8 = value.isCancel() ? 1 : 0;
        stmt.bindLong(8, _tmp8);
        final int _tmp9 = value.isCancelChat() ? 1 : 0;
        stmt.bindLong(9, _tmp9);
        if (value.getInsertedTime() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getInsertedTime());
        }
      }
    };
    this.__preparedStmtOfDeleteAllExceptToday = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Keeps only rows stamped with the given day. With currentDay "B", rows stamped "A" are
        // deleted and rows stamped "B" stay. Rows whose insertedTime is NULL also stay, because
        // NULL != ? is never true in SQL.
        final String _query = "DELETE FROM contacts_birthday WHERE insertedTime != ?";
        return _query;
      }
    };
    this.__preparedStmtOfCancelBirthdayByUUID = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Updates every row with that uuid, whatever its insertedTime, so a row from an earlier
        // day also gets the flag if it is still present.
        final String _query = "UPDATE contacts_birthday SET isCancel = ? WHERE uuid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfCancelBirthdayChatByUUID = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The second argument is compared with dmChatRoomData.id, not with a uuid column. The
        // subquery turns that room id into the other participant's uuid, and only for rooms of
        // type user or business. A room of another type, or an unknown id, updates no row. The
        // column written is isCancel.
        final String _query = "UPDATE contacts_birthday SET isCancel = ? WHERE uuid IN (    SELECT dmChatRoomData.otherParticipantsUuid     FROM dmChatRoomData     WHERE dmChatRoomData.id = ? AND     (dmChatRoomData.type = 'user' OR dmChatRoomData.type = 'business'))";
        return _query;
      }
    };
  }

  @Override
  public Object insertBirthdayContacts(final List<ContactsBirthdayResponse> contacts, final Continuation<? super Unit> $completion) {
    // The true argument tells Room the callable runs in a transaction, so it is dispatched on
    // Room's transaction executor.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The whole list is inserted in one transaction. If any row throws, endTransaction runs
        // without setTransactionSuccessful and every row of this call is rolled back. An empty
        // list commits nothing.
        __db.beginTransaction();
        try {
          __insertionAdapterOfContactsBirthdayResponse.insert(contacts);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object getAllBirthdayContacts(final String currentDay, final boolean isCancel, final Continuation<? super List<ContactsBirthdayResponse>> $completion) {
    // Both filters must match: rows from another day, or with the other cancel state, are left
    // out.
    final String _sql = "SELECT * FROM contacts_birthday WHERE insertedTime = ? AND isCancel = ?";
    // Acquired from Room's query pool with two bind slots; released in the finally block once the
    // cursor has been read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, currentDay);
    _argIndex = 2;
    // The flag is bound as 1 or 0, to match how the insert stores it.
    final int _tmpisCancel = isCancel ? 1 : 0;
    _statement.bindLong(_argIndex, _tmpisCancel);
    // Cancelling the calling coroutine signals this object, which can abort the running query. The
    // false argument means no transaction is opened for the read.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ContactsBirthdayResponse>>() {
      @Override
      public List<ContactsBirthdayResponse> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once, before the loop. A missing column throws
          // instead of reading the wrong field.
          final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
          final int _cursorIndexOfProfileName = CursorUtil.getColumnIndexOrThrow(_cursor, "profileName");
          final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfBirthday = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfContactName = CursorUtil.getColumnIndexOrThrow(_cursor, "contactName");
          final int _cursorIndexOfIsCancel = CursorUtil.getColumnIndexOrThrow(_cursor, "isCancel");
          final int _cursorIndexOfIsCancelChat = CursorUtil.getColumnIndexOrThrow(_cursor, "isCancelChat");
          final int _cursorIndexOfInsertedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "insertedTime");
          // Sized from the row count. With no matching rows the method returns an empty list,
          // never null.
          final List<ContactsBirthdayResponse> _result = new ArrayList<ContactsBirthdayResponse>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ContactsBirthdayResponse _item;
            final String _tmpUsername;
            if (_cursor.isNull(_cursorIndexOfUsername)) {
              _tmpUsername = null;
            } else {
              _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
            }
            final String _tmpProfileName;
            if (_cursor.isNull(_cursorIndexOfProfileName)) {
              _tmpProfileName = null;
            } else {
              _tmpProfileName = _cursor.getString(_cursorIndexOfProfileName);
            }
            final String _tmpAvatar;
            if (_cursor.isNull(_cursorIndexOfAvatar)) {
              _tmpAvatar = null;
            } else {
              _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
            }
            final int _tmpUserId;
            _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
            final String _tmpBirthday;
            if (_cursor.isNull(_cursorIndexOfBirthday)) {
              _tmpBirthday = null;
            } else {
              _tmpBirthday = _cursor.getString(_cursorIndexOfBirthday);
            }
            final String _tmpUuid;
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _tmpUuid = null;
            } else {
              _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            }
            final String _tmpContactName;
            if (_cursor.isNull(_cursorIndexOfContactName)) {
              _tmpContactName = null;
            } else {
              _tmpContactName = _cursor.getString(_cursorIndexOfContactName);
            }
            final boolean _tmpIsCancel;
            final int _tmpIsCancel_int;
            _tmpIsCancel_int = _cursor.getInt(_cursorIndexOfIsCancel);
            // Any nonzero stored value reads as true, not only 1.
            _tmpIsCancel = _tmpIsCancel_int != 0;
            final boolean _tmpIsCancelChat;
            final int _tmpIsCancelChat_int;
            _tmpIsCancelChat_int = _cursor.getInt(_cursorIndexOfIsCancelChat);
            _tmpIsCancelChat = _tmpIsCancelChat_int != 0;
            final String _tmpInsertedTime;
            if (_cursor.isNull(_cursorIndexOfInsertedTime)) {
              _tmpInsertedTime = null;
            } else {
              _tmpInsertedTime = _cursor.getString(_cursorIndexOfInsertedTime);
            }
            // Arguments follow the constructor's order, which matches the insert's column order.
            _item = new ContactsBirthdayResponse(_tmpUsername,_tmpProfileName,_tmpAvatar,_tmpUserId,_tmpBirthday,_tmpUuid,_tmpContactName,_tmpIsCancel,_tmpIsCancelChat,_tmpInsertedTime);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Runs even when mapping throws, so on every path the cursor is closed and the query is
          // returned to the pool.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getBirthdayContactByUUID(final String uuid, final String currentDay, final boolean isCancel, final Continuation<? super ContactsBirthdayResponse> $completion) {
    // Looks up one contact by uuid within a single day and cancel state.
    final String _sql = "SELECT * FROM contacts_birthday WHERE uuid = ? AND insertedTime = ? AND isCancel = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, uuid);
    _argIndex = 2;
    _statement.bindString(_argIndex, currentDay);
    _argIndex = 3;
    final int _tmpisCancel = isCancel ? 1 : 0;
    _statement.bindLong(_argIndex, _tmpisCancel);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ContactsBirthdayResponse>() {
      @Override
      public ContactsBirthdayResponse call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
          final int _cursorIndexOfProfileName = CursorUtil.getColumnIndexOrThrow(_cursor, "profileName");
          final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfBirthday = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfContactName = CursorUtil.getColumnIndexOrThrow(_cursor, "contactName");
          final int _cursorIndexOfIsCancel = CursorUtil.getColumnIndexOrThrow(_cursor, "isCancel");
          final int _cursorIndexOfIsCancelChat = CursorUtil.getColumnIndexOrThrow(_cursor, "isCancelChat");
          final int _cursorIndexOfInsertedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "insertedTime");
          final ContactsBirthdayResponse _result;
          // Only the first row is read. If several rows match, the rest are ignored, and SQLite
          // fixes no order among them because the query has no ORDER BY.
          if (_cursor.moveToFirst()) {
            final ContactsBirthdayResponse _item;
            final String _tmpUsername;
            if (_cursor.isNull(_cursorIndexOfUsername)) {
              _tmpUsername = null;
            } else {
              _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
            }
            final String _tmpProfileName;
            if (_cursor.isNull(_cursorIndexOfProfileName)) {
              _tmpProfileName = null;
            } else {
              _tmpProfileName = _cursor.getString(_cursorIndexOfProfileName);
            }
            final String _tmpAvatar;
            if (_cursor.isNull(_cursorIndexOfAvatar)) {
              _tmpAvatar = null;
            } else {
              _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
            }
            final int _tmpUserId;
            _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
            final String _tmpBirthday;
            if (_cursor.isNull(_cursorIndexOfBirthday)) {
              _tmpBirthday = null;
            } else {
              _tmpBirthday = _cursor.getString(_cursorIndexOfBirthday);
            }
            final String _tmpUuid;
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _tmpUuid = null;
            } else {
              _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            }
            final String _tmpContactName;
            if (_cursor.isNull(_cursorIndexOfContactName)) {
              _tmpContactName = null;
            } else {
              _tmpContactName = _cursor.getString(_cursorIndexOfContactName);
            }
            final boolean _tmpIsCancel;
            final int _tmpIsCancel_int;
            _tmpIsCancel_int = _cursor.getInt(_cursorIndexOfIsCancel);
            _tmpIsCancel = _tmpIsCancel_int != 0;
            final boolean _tmpIsCancelChat;
            final int _tmpIsCancelChat_int;
            _tmpIsCancelChat_int = _cursor.getInt(_cursorIndexOfIsCancelChat);
            _tmpIsCancelChat = _tmpIsCancelChat_int != 0;
            final String _tmpInsertedTime;
            if (_cursor.isNull(_cursorIndexOfInsertedTime)) {
              _tmpInsertedTime = null;
            } else {
              _tmpInsertedTime = _cursor.getString(_cursorIndexOfInsertedTime);
            }
            _item = new ContactsBirthdayResponse(_tmpUsername,_tmpProfileName,_tmpAvatar,_tmpUserId,_tmpBirthday,_tmpUuid,_tmpContactName,_tmpIsCancel,_tmpIsCancelChat,_tmpInsertedTime);
            _result = _item;
          } else {
            // No matching row gives a null result rather than an exception.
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
  public Object deleteAllExceptToday(final String currentDay, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is acquired and bound before the transaction starts. The outer try makes
        // sure it is released even if beginTransaction or the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllExceptToday.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, currentDay);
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
          // Released in the outer finally, after endTransaction, so the next call can reuse the
          // statement.
          __preparedStmtOfDeleteAllExceptToday.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object insertNewContactsAndDeleteOld(final List<ContactsBirthdayResponse> contacts,
      final String currentDay, final Continuation<? super Unit> $completion) {
    // Runs the body that ContactsBirthdayDao defines for this method inside one Room transaction.
    // The DAO calls it makes either commit together or, if any throws, are all rolled back. Calls
    // that reach CoroutinesRoom.execute from inside that body join the same transaction rather
    // than opening a new one.
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> ContactsBirthdayDao_Impl.super.insertNewContactsAndDeleteOld(contacts, currentDay, __cont), $completion);
  }

  @Override
  public Object cancelBirthdayByUUID(final String uuid, final boolean isCancel, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfCancelBirthdayByUUID.acquire();
        int _argIndex = 1;
        // Bind order follows the placeholders: the flag first at index 1, then the uuid at index
        // 2.
        final int _tmpisCancel = isCancel ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmpisCancel);
        _argIndex = 2;
        _stmt.bindString(_argIndex, uuid);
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
          __preparedStmtOfCancelBirthdayByUUID.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object cancelBirthdayChatByUUID(final String uuid, final boolean isCancel, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfCancelBirthdayChatByUUID.acquire();
        int _argIndex = 1;
        // The value passed as uuid fills the room-id placeholder inside the subquery.
        final int _tmpisCancel = isCancel ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmpisCancel);
        _argIndex = 2;
        _stmt.bindString(_argIndex, uuid);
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
          __preparedStmtOfCancelBirthdayChatByUUID.release(_stmt);
        }
      }
    }, $completion);
  }

  // Empty because this class creates its own Converters instance, so Room need not supply any.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
