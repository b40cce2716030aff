/*
 * Keeps content events waiting to be sent in the `content_events` table and moves them between two
 * states: 0 for queued and 1 for in flight. A caller takes due queued rows of one account with
 * takeBatch and marks them with markInFlight. It then either deletes them or puts them back with
 * requeue, which also counts the attempt and sets the next due time. recoverInFlight returns rows
 * left at 1 to 0, because takeBatch reads only state 0. Every write runs inside a Room transaction
 * on its transaction executor. The two reads run outside one and can be cancelled.
 */
package org.elvefen.events.outbox;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.lang.Class;
import java.lang.Exception;
import java.lang.Integer;
import java.lang.Object;
import java.lang.Override;
import java.lang.String;
import java.lang.StringBuilder;
import java.lang.SuppressWarnings;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room DAO for the events outbox, the `content_events` table.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ContentEventDao_Impl implements ContentEventDao {
  // The database that every statement here runs against; its transactions wrap each write below.
  private final RoomDatabase __db;

  // Binds each entity's nine fields to the insert's placeholders in column order.
  private final EntityInsertionAdapter<ContentEventEntity> __insertionAdapterOfContentEventEntity;

  // Shared statements are compiled once, handed out by acquire and given back by release, so
  // repeated calls reuse one compiled statement.
  private final SharedSQLiteStatement __preparedStmtOfRecoverInFlight;

  private final SharedSQLiteStatement __preparedStmtOfPrune;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOtherAccounts;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public ContentEventDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfContentEventEntity = new EntityInsertionAdapter<ContentEventEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT makes a row that breaks a table constraint throw. Because insertAll runs the
        // whole list in one transaction, none of that batch is then kept.
        return "INSERT OR ABORT INTO `content_events` (`eventId`,`accountId`,`occurredAtMs`,`eventType`,`payload`,`state`,`attemptCount`,`nextAttemptAt`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement stmt, @NonNull final ContentEventEntity value) {
        // Placeholder numbers start at 1 and must follow the column list of the insert above; the
        // payload is stored as a blob.
        stmt.bindString(1, value.getEventId());
        stmt.bindString(2, value.getAccountId());
        stmt.bindLong(3, value.getOccurredAtMs());
        stmt.bindLong(4, value.getEventType());
        stmt.bindBlob(5, value.getPayload());
        stmt.bindLong(6, value.getState());
        stmt.bindLong(7, value.getAttemptCount());
        stmt.bindLong(8, value.getNextAttemptAt());
        stmt.bindLong(9, value.getCreatedAt());
      }
    };
    this.__preparedStmtOfRecoverInFlight = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Takes no arguments; the number of reset rows comes back through executeCount.
        final String _query = "UPDATE content_events SET state = 0 WHERE state = 1";
        return _query;
      }
    };
    this.__preparedStmtOfPrune = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Strict less-than: with a threshold of 5000, a row created at 4999 is deleted and one
        // created at 5000 stays.
        final String _query = "DELETE FROM content_events WHERE createdAt < ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOtherAccounts = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Keeps only the given account's rows: with account "a" passed, rows of "b" and "c" are
        // removed.
        final String _query = "DELETE FROM content_events WHERE accountId != ?";
        return _query;
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every row of every account, whatever its state.
        final String _query = "DELETE FROM content_events";
        return _query;
      }
    };
  }

  @Override
  public Object insertAll(final List<ContentEventEntity> events, final Continuation<? super Unit> $completion) {
    // The argument true runs the block on Room's transaction executor; the explicit transaction
    // makes the list one unit.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfContentEventEntity.insert(events);
          // Only a transaction marked successful commits. If insert throws, endTransaction in
          // finally rolls back the rows inserted so far.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object recoverInFlight(final Continuation<? super Integer> $completion) {
    // No argument is passed, so nothing is bound; the result is the number of rows moved from in
    // flight back to queued.
    return executeCount(__preparedStmtOfRecoverInFlight, null, null, $completion);
  }

  @Override
  public Object prune(final long thresholdMs, final Continuation<? super Integer> $completion) {
    // thresholdMs is boxed to a Long, so executeCount binds it as a number at position 1.
    return executeCount(__preparedStmtOfPrune, thresholdMs, null, $completion);
  }

  @Override
  public Object deleteOtherAccounts(final String accountId, final Continuation<? super Integer> $completion) {
    // Bound as a string, so the long slot is passed as null; executeCount checks the long first.
    return executeCount(__preparedStmtOfDeleteOtherAccounts, null, accountId, $completion);
  }

  @Override
  public Object clear(final Continuation<? super Unit> $completion) {
    // Follows the same acquire, transaction and release steps as executeCount, but returns no
    // count.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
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
          // Released in the outer finally, so the shared statement is given back even when the
          // delete throws.
          __preparedStmtOfClear.release(_stmt);
        }
      }
    }, $completion);
  }

  /** Runs a shared statement taking at most one long or one string argument, returning the rows changed. */
  private Object executeCount(final SharedSQLiteStatement statement, final Long longArg, final String stringArg,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // Binding happens before the transaction starts. When both arguments are null, as for
        // recoverInFlight, the statement runs with nothing bound.
        final SupportSQLiteStatement _stmt = statement.acquire();
        if (longArg != null) {
          _stmt.bindLong(1, longArg);
        } else if (stringArg != null) {
          _stmt.bindString(1, stringArg);
        }
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete gives the number of rows the UPDATE or DELETE changed; that is
            // the Integer the caller receives.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Returned in finally even after a failure, so the next acquire can reuse the compiled
          // statement.
          statement.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object takeBatch(final String accountId, final long nowMs, final int limit,
      final Continuation<? super List<ContentEventEntity>> $completion) {
    // Returns only this account's queued rows whose next attempt is due, oldest occurrence first;
    // rows in flight are never returned. Example: at nowMs 1000 with limit 2, queued rows due at
    // 900, 1000 and 1200 yield the first two, and the row due at 1200 waits.
    final String _sql = "SELECT * FROM content_events WHERE accountId = ? AND state = 0 AND nextAttemptAt <= ? ORDER BY occurredAtMs LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, accountId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, nowMs);
    _argIndex = 3;
    // A limit of 0 returns an empty list.
    _statement.bindLong(_argIndex, limit);
    // Lets cancelling the calling coroutine interrupt the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false makes this a plain read, not run on the transaction executor.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ContentEventEntity>>() {
      @Override
      @NonNull
      public List<ContentEventEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once, before the loop, so the column order of
          // SELECT * does not matter; a missing column throws.
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
          final int _cursorIndexOfOccurredAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "occurredAtMs");
          final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
          final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attemptCount");
          final int _cursorIndexOfNextAttemptAt = CursorUtil.getColumnIndexOrThrow(_cursor, "nextAttemptAt");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          // Sized to the row count, so the list does not grow while rows are read.
          final List<ContentEventEntity> _result = new ArrayList<ContentEventEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ContentEventEntity _item;
            final String _tmpEventId;
            _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
            final String _tmpAccountId;
            _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
            final long _tmpOccurredAtMs;
            _tmpOccurredAtMs = _cursor.getLong(_cursorIndexOfOccurredAtMs);
            final int _tmpEventType;
            _tmpEventType = _cursor.getInt(_cursorIndexOfEventType);
            final byte[] _tmpPayload;
            _tmpPayload = _cursor.getBlob(_cursorIndexOfPayload);
            final int _tmpState;
            _tmpState = _cursor.getInt(_cursorIndexOfState);
            final int _tmpAttemptCount;
            _tmpAttemptCount = _cursor.getInt(_cursorIndexOfAttemptCount);
            final long _tmpNextAttemptAt;
            _tmpNextAttemptAt = _cursor.getLong(_cursorIndexOfNextAttemptAt);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            // The arguments follow the entity's constructor order, which is the same order as the
            // insert's columns.
            _item = new ContentEventEntity(_tmpEventId,_tmpAccountId,_tmpOccurredAtMs,_tmpEventType,_tmpPayload,_tmpState,_tmpAttemptCount,_tmpNextAttemptAt,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed and the query released back to Room's pool even when reading
          // fails.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object countQueued(final String accountId, final Continuation<? super Integer> $completion) {
    // Counts every row of the account, in flight and not yet due included, not just the rows
    // takeBatch would return.
    final String _sql = "SELECT COUNT(*) FROM content_events WHERE accountId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, accountId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) yields one row; the fallback of 0 covers an empty cursor.
          if (_cursor.moveToFirst()) {
            _result = _cursor.getInt(0);
          } else {
            _result = 0;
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
  public Object markInFlight(final List<String> eventIds, final Continuation<? super Unit> $completion) {
    // Rows set to 1 are skipped by takeBatch until they are deleted, requeued or reset by
    // recoverInFlight.
    return updateIds("UPDATE content_events SET state = 1 WHERE eventId IN (", eventIds, null, $completion);
  }

  @Override
  public Object delete(final List<String> eventIds, final Continuation<? super Unit> $completion) {
    // Removes the listed rows whatever their state; ids not in the table change nothing.
    return updateIds("DELETE FROM content_events WHERE eventId IN (", eventIds, null, $completion);
  }

  @Override
  public Object requeue(final List<String> eventIds, final long nextAttemptAtMs,
      final Continuation<? super Unit> $completion) {
    // The new due time fills the first placeholder and the ids follow. Three ids give IN (?,?,?),
    // with nextAttemptAtMs at position 1 and the ids at 2 to 4; each matching row's attemptCount
    // goes up by one and it is queued again.
    return updateIds("UPDATE content_events SET state = 0, attemptCount = attemptCount + 1, nextAttemptAt = ? WHERE eventId IN (",
        eventIds, nextAttemptAtMs, $completion);
  }

  /** Runs [prefix] + one placeholder per id + ")", binding [leadingArg] first when it is set. */
  private Object updateIds(final String prefix, final List<String> eventIds, final Long leadingArg,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement text depends on how many ids there are, so it is built and compiled on
        // each call instead of being shared.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append(prefix);
        final int _inputSize = eventIds.size();
        // Appends one comma-separated ? per id; two ids make the text end in IN (?,?).
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        // leadingArg takes position 1 when it is present, which moves every id one place to the
        // right.
        if (leadingArg != null) {
          _stmt.bindLong(_argIndex, leadingArg);
          _argIndex++;
        }
        for (String _item : eventIds) {
          _stmt.bindString(_argIndex, _item);
          _argIndex++;
        }
        // Compiling and binding happen before the transaction; only the execution runs inside it.
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Empty, because every column maps directly to a String, long, int or byte[], so no type
    // converter is needed.
    return Collections.emptyList();
  }
}
