/*
 * Saves, empties and reads the cached home-feed posts in the subscription_posts table. insertAll
 * writes a whole list in one transaction, clearAll deletes every row, and getAll rebuilds each row
 * as a SubscriptionPostEntity. The constructor builds the INSERT adapter and the shared DELETE
 * statement once, and both work against the database passed in. Object-valued fields travel
 * through the single Converters instance as strings, and booleans are stored as 0 or 1. Each
 * public method takes a Continuation and hands its work to CoroutinesRoom.execute.
 */
package org.elvefen.data.local.dao;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.lang.Class;
import java.lang.Exception;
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
import org.elvefen.data.local.entity.SubscriptionPostEntity;
import org.elvefen.domain.model.Media;
import org.elvefen.domain.model.Profile;
import org.elvefen.domain.model.TargetAd;
import org.elvefen.request.models.Repost;
import org.elvefen.request.models.TargetStatus;

/**
 * Room DAO for the cached first page of the home feed, in the `subscription_posts` table.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SubscriptionPostDao_Impl implements SubscriptionPostDao {
  // The database every statement, transaction and query of this DAO runs against; the adapter and
  // the DELETE statement are bound to it in the constructor.
  private final RoomDatabase __db;

  // Turns one entity into one INSERT row; insertAll hands it the whole list so each post reuses
  // the same prepared statement.
  private final EntityInsertionAdapter<SubscriptionPostEntity> __insertionAdapterOfSubscriptionPostEntity;

  // Used by both the write path (bind) and the read path (getAll), so a value must convert back
  // through the matching to-method to what the from-method produced.
  private final Converters __converters = new Converters();

  // Holds one compiled DELETE that clearAll borrows with acquire and returns with release, so
  // repeated clears do not recompile the SQL.
  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public SubscriptionPostDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSubscriptionPostEntity = new EntityInsertionAdapter<SubscriptionPostEntity>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT means a post whose id already exists in the table fails the insert with an
        // exception instead of replacing the row. The 23 placeholders follow the column order
        // listed here, and bind must use the same indexes.
        return "INSERT OR ABORT INTO `subscription_posts` (`id`,`user`,`description`,`hashtags`,`medias`,`createAt`,`likesCount`,`superLikesCount`,`commentsCount`,`sharesCount`,`isLiked`,`isSelf`,`saved`,`viewCount`,`allowDownload`,`commentAvailable`,`hasAiBadge`,`isAdultContent`,`target`,`targetStatus`,`repost`,`repostSaved`,`cachedMediaRatio`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Placeholder indexes start at 1: index 1 is the id, and index 23 is cachedMediaRatio.
      @Override
      public void bind(final SupportSQLiteStatement stmt, final SubscriptionPostEntity value) {
        stmt.bindLong(1, value.getId());
        // The profile is stored as the converter's string; if the converter yields null, the
        // column gets SQL NULL rather than a string.
        final String _tmp2 = __converters.fromProfile(value.getUser());
        if (_tmp2 == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp2);
        }
        // A null description becomes SQL NULL, and getAll turns NULL back into null, so null and
        // text round-trip unchanged.
        if (value.getDescription() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDescription());
        }
        if (value.getHashtags() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getHashtags());
        }
        final String _tmp5 = __converters.fromMediaList(value.getMedias());
        if (_tmp5 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp5);
        }
        // createAt is a nullable Long, so a missing time is stored as NULL, not 0, and getAll
        // restores it as null.
        if (value.getCreateAt() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getCreateAt());
        }
        // The four counters are plain ints written as longs; they cannot be null.
        stmt.bindLong(7, value.getLikesCount());
        stmt.bindLong(8, value.getSuperLikesCount());
        stmt.bindLong(9, value.getCommentsCount());
        stmt.bindLong(10, value.getSharesCount());
        // Each boolean is written as 1 for true and 0 for false; getAll treats any non-zero value
        // as true.
        final int _tmp11 = value.isLiked() ? 1 : 0;
        stmt.bindLong(11, _tmp11);
        final int _tmp12 = value.isSelf() ? 1 : 0;
        stmt.bindLong(12, _tmp12);
        final int _tmp13 = value.getSaved() ? 1 : 0;
        stmt.bindLong(13, _tmp13);
        stmt.bindLong(14, value.getViewCount());
        final int _tmp15 = value.getAllowDownload() ? 1 : 0;
        stmt.bindLong(15, _tmp15);
        final int _tmp16 = value.getCommentAvailable() ? 1 : 0;
        stmt.bindLong(16, _tmp16);
        final int _tmp17 = value.getHasAiBadge() ? 1 : 0;
        stmt.bindLong(17, _tmp17);
        final int _tmp18 = value.isAdultContent() ? 1 : 0;
        stmt.bindLong(18, _tmp18);
        // target, targetStatus and repost follow the same convert-then-null-check pattern as user
        // and medias.
        final String _tmp19 = __converters.fromTargetAd(value.getTarget());
        if (_tmp19 == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, _tmp19);
        }
        final String _tmp20 = __converters.fromTargetStatus(value.getTargetStatus());
        if (_tmp20 == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, _tmp20);
        }
        final String _tmp21 = __converters.fromRepost(value.getRepost());
        if (_tmp21 == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, _tmp21);
        }
        final int _tmp22 = value.getRepostSaved() ? 1 : 0;
        stmt.bindLong(22, _tmp22);
        // The float ratio is widened to double for binding; getAll reads it back with getFloat.
        stmt.bindDouble(23, value.getCachedMediaRatio());
      }
    };
    // Deletes all rows with no WHERE and no arguments, so the statement can be shared between
    // calls unchanged.
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM subscription_posts";
        return _query;
      }
    };
  }

  // Stores the list inside one transaction on Room's write path (the true flag).
  @Override
  public Object insertAll(final List<SubscriptionPostEntity> posts, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // If any row fails, for example a list of three whose second id is already cached, the
        // exception skips setTransactionSuccessful. endTransaction then rolls back, so none of the
        // three rows is kept. An empty list commits with no change.
        __db.beginTransaction();
        try {
          __insertionAdapterOfSubscriptionPostEntity.insert(posts);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Empties subscription_posts in its own transaction and finishes with Unit.
  @Override
  public Object clearAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Borrowed before the transaction opens and returned in the outer finally, so it is
        // released even when the delete or the commit throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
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
          __preparedStmtOfClearAll.release(_stmt);
        }
      }
    }, $completion);
  }

  // Reads every cached post. The false flag runs it as a plain read, not a transaction, and the
  // cancellation signal lets a cancelled coroutine stop the query.
  @Override
  public Object getAll(final Continuation<? super List<SubscriptionPostEntity>> $completion) {
    final String _sql = "SELECT * FROM subscription_posts";
    // The query takes no bind arguments, hence the count of 0; the statement is released in the
    // inner finally once the rows are read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<SubscriptionPostEntity>>() {
      @Override
      public List<SubscriptionPostEntity> call() throws Exception {
        // The cursor is opened inside the callable, so it runs on whichever thread CoroutinesRoom
        // picks, not the caller's.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name once, before the loop. A column missing from the table
          // throws here, before any row is built.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfHashtags = CursorUtil.getColumnIndexOrThrow(_cursor, "hashtags");
          final int _cursorIndexOfMedias = CursorUtil.getColumnIndexOrThrow(_cursor, "medias");
          final int _cursorIndexOfCreateAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createAt");
          final int _cursorIndexOfLikesCount = CursorUtil.getColumnIndexOrThrow(_cursor, "likesCount");
          final int _cursorIndexOfSuperLikesCount = CursorUtil.getColumnIndexOrThrow(_cursor, "superLikesCount");
          final int _cursorIndexOfCommentsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "commentsCount");
          final int _cursorIndexOfSharesCount = CursorUtil.getColumnIndexOrThrow(_cursor, "sharesCount");
          final int _cursorIndexOfIsLiked = CursorUtil.getColumnIndexOrThrow(_cursor, "isLiked");
          final int _cursorIndexOfIsSelf = CursorUtil.getColumnIndexOrThrow(_cursor, "isSelf");
          final int _cursorIndexOfSaved = CursorUtil.getColumnIndexOrThrow(_cursor, "saved");
          final int _cursorIndexOfViewCount = CursorUtil.getColumnIndexOrThrow(_cursor, "viewCount");
          final int _cursorIndexOfAllowDownload = CursorUtil.getColumnIndexOrThrow(_cursor, "allowDownload");
          final int _cursorIndexOfCommentAvailable = CursorUtil.getColumnIndexOrThrow(_cursor, "commentAvailable");
          final int _cursorIndexOfHasAiBadge = CursorUtil.getColumnIndexOrThrow(_cursor, "hasAiBadge");
          final int _cursorIndexOfIsAdultContent = CursorUtil.getColumnIndexOrThrow(_cursor, "isAdultContent");
          final int _cursorIndexOfTarget = CursorUtil.getColumnIndexOrThrow(_cursor, "target");
          final int _cursorIndexOfTargetStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "targetStatus");
          final int _cursorIndexOfRepost = CursorUtil.getColumnIndexOrThrow(_cursor, "repost");
          final int _cursorIndexOfRepostSaved = CursorUtil.getColumnIndexOrThrow(_cursor, "repostSaved");
          final int _cursorIndexOfCachedMediaRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "cachedMediaRatio");
          // Sized to the row count up front; an empty table gives an empty list, not null. The
          // SELECT has no ORDER BY, so callers cannot count on the rows coming back in the order
          // insertAll received them.
          final List<SubscriptionPostEntity> _result = new ArrayList<SubscriptionPostEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SubscriptionPostEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final Profile _tmpUser;
            final String _tmpUser_json;
            // NULL is passed to the converter as null rather than read as a string, so toProfile
            // decides what a missing profile becomes.
            if (_cursor.isNull(_cursorIndexOfUser)) {
              _tmpUser_json = null;
            } else {
              _tmpUser_json = _cursor.getString(_cursorIndexOfUser);
            }
            _tmpUser = __converters.toProfile(_tmpUser_json);
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final String _tmpHashtags;
            if (_cursor.isNull(_cursorIndexOfHashtags)) {
              _tmpHashtags = null;
            } else {
              _tmpHashtags = _cursor.getString(_cursorIndexOfHashtags);
            }
            final List<Media> _tmpMedias;
            final String _tmpMedias_json;
            if (_cursor.isNull(_cursorIndexOfMedias)) {
              _tmpMedias_json = null;
            } else {
              _tmpMedias_json = _cursor.getString(_cursorIndexOfMedias);
            }
            // The media list is rebuilt from the stored string by the converter, mirroring
            // fromMediaList in bind.
            _tmpMedias = __converters.toMediaList(_tmpMedias_json);
            final Long _tmpCreateAt;
            if (_cursor.isNull(_cursorIndexOfCreateAt)) {
              _tmpCreateAt = null;
            } else {
              // Only a NULL column gives a null createAt; a stored 0 stays 0.
              _tmpCreateAt = _cursor.getLong(_cursorIndexOfCreateAt);
            }
            final int _tmpLikesCount;
            _tmpLikesCount = _cursor.getInt(_cursorIndexOfLikesCount);
            final int _tmpSuperLikesCount;
            _tmpSuperLikesCount = _cursor.getInt(_cursorIndexOfSuperLikesCount);
            final int _tmpCommentsCount;
            _tmpCommentsCount = _cursor.getInt(_cursorIndexOfCommentsCount);
            final int _tmpSharesCount;
            _tmpSharesCount = _cursor.getInt(_cursorIndexOfSharesCount);
            final boolean _tmpIsLiked;
            final int _tmpIsLiked_int;
            _tmpIsLiked_int = _cursor.getInt(_cursorIndexOfIsLiked);
            // Any non-zero value counts as true, not just 1: a stored 2 would still read as liked.
            _tmpIsLiked = _tmpIsLiked_int != 0;
            final boolean _tmpIsSelf;
            final int _tmpIsSelf_int;
            _tmpIsSelf_int = _cursor.getInt(_cursorIndexOfIsSelf);
            _tmpIsSelf = _tmpIsSelf_int != 0;
            final boolean _tmpSaved;
            final int _tmpSaved_int;
            _tmpSaved_int = _cursor.getInt(_cursorIndexOfSaved);
            _tmpSaved = _tmpSaved_int != 0;
            final long _tmpViewCount;
            // viewCount is read as a long, matching the Long field; the four counters above are
            // read as ints.
            _tmpViewCount = _cursor.getLong(_cursorIndexOfViewCount);
            final boolean _tmpAllowDownload;
            final int _tmpAllowDownload_int;
            _tmpAllowDownload_int = _cursor.getInt(_cursorIndexOfAllowDownload);
            _tmpAllowDownload = _tmpAllowDownload_int != 0;
            final boolean _tmpCommentAvailable;
            final int _tmpCommentAvailable_int;
            _tmpCommentAvailable_int = _cursor.getInt(_cursorIndexOfCommentAvailable);
            _tmpCommentAvailable = _tmpCommentAvailable_int != 0;
            final boolean _tmpHasAiBadge;
            final int _tmpHasAiBadge_int;
            _tmpHasAiBadge_int = _cursor.getInt(_cursorIndexOfHasAiBadge);
            _tmpHasAiBadge = _tmpHasAiBadge_int != 0;
            final boolean _tmpIsAdultContent;
            final int _tmpIsAdultContent_int;
            _tmpIsAdultContent_int = _cursor.getInt(_cursorIndexOfIsAdultContent);
            _tmpIsAdultContent = _tmpIsAdultContent_int != 0;
            final TargetAd _tmpTarget;
            final String _tmpTarget_json;
            if (_cursor.isNull(_cursorIndexOfTarget)) {
              _tmpTarget_json = null;
            } else {
              _tmpTarget_json = _cursor.getString(_cursorIndexOfTarget);
            }
            _tmpTarget = __converters.toTargetAd(_tmpTarget_json);
            final TargetStatus _tmpTargetStatus;
            final String _tmpTargetStatus_json;
            if (_cursor.isNull(_cursorIndexOfTargetStatus)) {
              _tmpTargetStatus_json = null;
            } else {
              _tmpTargetStatus_json = _cursor.getString(_cursorIndexOfTargetStatus);
            }
            _tmpTargetStatus = __converters.toTargetStatus(_tmpTargetStatus_json);
            final Repost _tmpRepost;
            final String _tmpRepost_json;
            if (_cursor.isNull(_cursorIndexOfRepost)) {
              _tmpRepost_json = null;
            } else {
              _tmpRepost_json = _cursor.getString(_cursorIndexOfRepost);
            }
            _tmpRepost = __converters.toRepost(_tmpRepost_json);
            final boolean _tmpRepostSaved;
            final int _tmpRepostSaved_int;
            _tmpRepostSaved_int = _cursor.getInt(_cursorIndexOfRepostSaved);
            _tmpRepostSaved = _tmpRepostSaved_int != 0;
            final float _tmpCachedMediaRatio;
            // The value was widened to double when written, so reading it back as a float returns
            // the original float.
            _tmpCachedMediaRatio = _cursor.getFloat(_cursorIndexOfCachedMediaRatio);
            // Arguments must follow the entity's constructor order, which is the same order as the
            // INSERT columns.
            _item = new SubscriptionPostEntity(_tmpId,_tmpUser,_tmpDescription,_tmpHashtags,_tmpMedias,_tmpCreateAt,_tmpLikesCount,_tmpSuperLikesCount,_tmpCommentsCount,_tmpSharesCount,_tmpIsLiked,_tmpIsSelf,_tmpSaved,_tmpViewCount,_tmpAllowDownload,_tmpCommentAvailable,_tmpHasAiBadge,_tmpIsAdultContent,_tmpTarget,_tmpTargetStatus,_tmpRepost,_tmpRepostSaved,_tmpCachedMediaRatio);
            _result.add(_item);
          }
          // The finally below still runs after this return, so the caller receives the list only
          // after the cursor is closed.
          return _result;
        } finally {
          // Closes the cursor and returns the query to Room's pool on every exit, including when a
          // converter or a column lookup throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Empty because this DAO creates its own Converters instance in a field instead of receiving
  // one.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
