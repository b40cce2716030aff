/*
 * Stores and loads the cached profile through suspend functions that CoroutinesRoom.execute runs
 * against the database. Each call wraps its SQL in a Callable bound to the caller's Continuation.
 * The insert adapter, update adapter and delete statement are built once in the constructor and
 * reused by every call. The shared Converters instance turns the membership list, business
 * category and avatars into strings on write and back into objects on read. The three writes each
 * run inside a transaction. The read returns the first row it finds, or null when the table is
 * empty.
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
import org.elvefen.request.models.AvatarsModel;
import org.elvefen.request.models.BusinessCategory;
import org.elvefen.request.models.MembershipType;
import org.elvefen.request.models.MyProfileData;

/**
 * Room DAO for the cached own profile, the single row of the `my_profile` table.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SocialDao_Impl implements SocialDao {
  private final RoomDatabase __db;

  // Encodes and decodes the three structured columns; the same instance serves both write adapters
  // and the read path, so their string formats must stay symmetric.
  private final Converters __converters = new Converters();

  // Compiled INSERT reused for every insertSelfProfile call.
  private final EntityInsertionAdapter<MyProfileData> __insertionAdapterOfMyProfileData;

  // Compiled UPDATE keyed on the entity's id, reused for every updateSelfProfile call.
  private final EntityDeletionOrUpdateAdapter<MyProfileData> __updateAdapterOfMyProfileData;

  // One pooled DELETE statement that is acquired and released per call instead of being
  // recompiled.
  private final SharedSQLiteStatement __preparedStmtOfDeleteSelfProfiles;


  public SocialDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMyProfileData = new EntityInsertionAdapter<MyProfileData>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes any constraint violation fail the statement with an exception rather than
        // replacing the existing row.
        return "INSERT OR ABORT INTO `my_profile` (`id`,`profileName`,`username`,`description`,`avatar`,`isVerified`,`cacheDate`,`gender`,`birthday`,`membershipTypes`,`level`,`levelIcon`,`businessCategory`,`avatars`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final MyProfileData value) {
        // Placeholders are numbered 1 to 14 in the same order as the column list above, so adding
        // or reordering a column means shifting every index after it.
        stmt.bindLong(1, value.getId());
        if (value.getProfileName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getProfileName());
        }
        if (value.getUsername() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUsername());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDescription());
        }
        if (value.getAvatar() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAvatar());
        }
        // SQLite has no boolean type, so the flag is stored as 1 or 0; the reader treats any
        // non-zero value as true.
        final int _tmp6 = value.isVerified() ? 1 : 0;
        stmt.bindLong(6, _tmp6);
        stmt.bindLong(7, value.getCacheDate());
        stmt.bindLong(8, value.getGender());
        stmt.bindLong(9, value.getBirthday());
        // A null string from the converter becomes SQL NULL in the column instead of being bound
        // as text.
        final String _tmp10 = __converters.fromMembershipTypeList(value.getMembershipTypes());
        if (_tmp10 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp10);
        }
        // Level is a nullable Integer; null is kept as SQL NULL so the reader can tell it apart
        // from 0.
        if (value.getLevel() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getLevel());
        }
        if (value.getLevelIcon() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getLevelIcon());
        }
        final String _tmp13 = __converters.fromBusinessCategory(value.getBusinessCategory());
        if (_tmp13 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, _tmp13);
        }
        final String _tmp14 = __converters.fromAvatarsModel(value.getAvatars());
        if (_tmp14 == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, _tmp14);
        }
      }
    };
    this.__updateAdapterOfMyProfileData = new EntityDeletionOrUpdateAdapter<MyProfileData>(__db) {
      @Override
      public String createQuery() {
        // The SET list rewrites every column, including id, and the WHERE clause matches on id, so
        // only a row that already has this entity's id is changed.
        return "UPDATE OR ABORT `my_profile` SET `id` = ?,`profileName` = ?,`username` = ?,`description` = ?,`avatar` = ?,`isVerified` = ?,`cacheDate` = ?,`gender` = ?,`birthday` = ?,`membershipTypes` = ?,`level` = ?,`levelIcon` = ?,`businessCategory` = ?,`avatars` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final MyProfileData value) {
        stmt.bindLong(1, value.getId());
        if (value.getProfileName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getProfileName());
        }
        if (value.getUsername() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUsername());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDescription());
        }
        if (value.getAvatar() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAvatar());
        }
        final int _tmp6 = value.isVerified() ? 1 : 0;
        stmt.bindLong(6, _tmp6);
        stmt.bindLong(7, value.getCacheDate());
        stmt.bindLong(8, value.getGender());
        stmt.bindLong(9, value.getBirthday());
        final String _tmp10 = __converters.fromMembershipTypeList(value.getMembershipTypes());
        if (_tmp10 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp10);
        }
        if (value.getLevel() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getLevel());
        }
        if (value.getLevelIcon() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getLevelIcon());
        }
        final String _tmp13 = __converters.fromBusinessCategory(value.getBusinessCategory());
        if (_tmp13 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, _tmp13);
        }
        final String _tmp14 = __converters.fromAvatarsModel(value.getAvatars());
        if (_tmp14 == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, _tmp14);
        }
        // Position 15 feeds the WHERE clause with the same id bound at position 1. If no row has
        // that id, nothing is updated and no error is raised.
        stmt.bindLong(15, value.getId());
      }
    };
    this.__preparedStmtOfDeleteSelfProfiles = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no WHERE clause, so every row in the table is removed, not just one profile.
        final String _query = "DELETE FROM my_profile";
        return _query;
      }
    };
  }

  @Override
  public Object getSelfProfile(final Continuation<? super MyProfileData> $completion) {
    // LIMIT 1 without ORDER BY, so if several rows exist, SQL does not define which one is
    // returned.
    final String _sql = "SELECT * FROM my_profile LIMIT 1";
    // Taken from RoomSQLiteQuery's pool and handed back in the finally block below; the zero means
    // there are no bind arguments.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);

    // Lets cancellation of the calling coroutine cancel the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag runs the read without opening a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<MyProfileData>() {
      @Override
      public MyProfileData call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are resolved by name, so a schema that lacks any of them throws here instead
          // of returning a partial profile.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfProfileName = CursorUtil.getColumnIndexOrThrow(_cursor, "profileName");
          final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
          final int _cursorIndexOfIsVerified = CursorUtil.getColumnIndexOrThrow(_cursor, "isVerified");
          final int _cursorIndexOfCacheDate = CursorUtil.getColumnIndexOrThrow(_cursor, "cacheDate");
          final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
          final int _cursorIndexOfBirthday = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday");
          final int _cursorIndexOfMembershipTypes = CursorUtil.getColumnIndexOrThrow(_cursor, "membershipTypes");
          final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "level");
          final int _cursorIndexOfLevelIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "levelIcon");
          final int _cursorIndexOfBusinessCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "businessCategory");
          final int _cursorIndexOfAvatars = CursorUtil.getColumnIndexOrThrow(_cursor, "avatars");
          final MyProfileData _result;
          // An empty table makes moveToFirst false and sends the method down the null branch.
          if (_cursor.moveToFirst()) {
            final MyProfileData _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpProfileName;
            if (_cursor.isNull(_cursorIndexOfProfileName)) {
              _tmpProfileName = null;
            } else {
              _tmpProfileName = _cursor.getString(_cursorIndexOfProfileName);
            }
            final String _tmpUsername;
            if (_cursor.isNull(_cursorIndexOfUsername)) {
              _tmpUsername = null;
            } else {
              _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final String _tmpAvatar;
            if (_cursor.isNull(_cursorIndexOfAvatar)) {
              _tmpAvatar = null;
            } else {
              _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
            }
            final boolean _tmpIsVerified;
            final int _tmpIsVerified_int;
            _tmpIsVerified_int = _cursor.getInt(_cursorIndexOfIsVerified);
            // For example, a stored 1 or 2 both read back as true, and only 0 reads as false.
            _tmpIsVerified = _tmpIsVerified_int != 0;
            final long _tmpCacheDate;
            _tmpCacheDate = _cursor.getLong(_cursorIndexOfCacheDate);
            final int _tmpGender;
            _tmpGender = _cursor.getInt(_cursorIndexOfGender);
            final long _tmpBirthday;
            _tmpBirthday = _cursor.getLong(_cursorIndexOfBirthday);
            final List<MembershipType> _tmpMembershipTypes;
            final String _tmpMembershipTypes_json;
            if (_cursor.isNull(_cursorIndexOfMembershipTypes)) {
              _tmpMembershipTypes_json = null;
            } else {
              _tmpMembershipTypes_json = _cursor.getString(_cursorIndexOfMembershipTypes);
            }
            // The converter receives the raw string or null. What a null column decodes to is
            // decided by Converters.
            _tmpMembershipTypes = __converters.toMembershipTypeList(_tmpMembershipTypes_json);
            final Integer _tmpLevel;
            if (_cursor.isNull(_cursorIndexOfLevel)) {
              _tmpLevel = null;
            } else {
              _tmpLevel = _cursor.getInt(_cursorIndexOfLevel);
            }
            final String _tmpLevelIcon;
            if (_cursor.isNull(_cursorIndexOfLevelIcon)) {
              _tmpLevelIcon = null;
            } else {
              _tmpLevelIcon = _cursor.getString(_cursorIndexOfLevelIcon);
            }
            final BusinessCategory _tmpBusinessCategory;
            final String _tmpBusinessCategory_json;
            if (_cursor.isNull(_cursorIndexOfBusinessCategory)) {
              _tmpBusinessCategory_json = null;
            } else {
              _tmpBusinessCategory_json = _cursor.getString(_cursorIndexOfBusinessCategory);
            }
            _tmpBusinessCategory = __converters.toBusinessCategory(_tmpBusinessCategory_json);
            final AvatarsModel _tmpAvatars;
            final String _tmpAvatars_json;
            if (_cursor.isNull(_cursorIndexOfAvatars)) {
              _tmpAvatars_json = null;
            } else {
              _tmpAvatars_json = _cursor.getString(_cursorIndexOfAvatars);
            }
            _tmpAvatars = __converters.toAvatarsModel(_tmpAvatars_json);
            // Constructor argument order must match the fourteen values read above.
            _item = new MyProfileData(_tmpId,_tmpProfileName,_tmpUsername,_tmpDescription,_tmpAvatar,_tmpIsVerified,_tmpCacheDate,_tmpGender,_tmpBirthday,_tmpMembershipTypes,_tmpLevel,_tmpLevelIcon,_tmpBusinessCategory,_tmpAvatars);
            _result = _item;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed and the pooled query released even when decoding throws, so
          // neither leaks.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertSelfProfile(final MyProfileData myProfileData, final Continuation<? super Unit> $completion) {
    // The true flag marks this as a write, which CoroutinesRoom runs in a transaction context.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfMyProfileData.insert(myProfileData);
          // If insert throws, this line is skipped and endTransaction rolls the insert back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object updateSelfProfile(final MyProfileData myProfileData, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle returns the number of rows changed, but the count is dropped here, so a missing
          // row goes unnoticed by the caller.
          __updateAdapterOfMyProfileData.handle(myProfileData);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteSelfProfiles(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Acquired before the transaction opens and released in the outer finally, so the shared
        // statement is returned even when the delete or the commit fails.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSelfProfiles.acquire();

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
          __preparedStmtOfDeleteSelfProfiles.release(_stmt);
        }
      }
    }, $completion);
  }

  // Empty because Converters is created directly as a field rather than supplied by the database.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
