/*
 * Room database with one table, content_events, with one row per eventId. createOpenHelper gives a
 * RoomOpenHelper a delegate that creates, drops and checks that table at schema version 1.
 * createInvalidationTracker watches the same table, so observers hear of writes to it.
 * contentEventDao builds one ContentEventDao_Impl on first use and shares it. clearAllTables
 * deletes every row in a transaction, then checkpoints the log and vacuums the file.
 */
package org.elvefen.events.outbox;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import java.lang.Class;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room database implementation of the events outbox: one table, content_events, handing out one DAO.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class EventsDatabase_Impl extends EventsDatabase {
  // Volatile, so a thread that sees a non-null value in contentEventDao's unlocked check also sees
  // a fully built DAO.
  private volatile ContentEventDao _contentEventDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 1 is the schema version. The two hash strings passed after the delegate must equal the
    // one createAllTables writes into room_master_table, because RoomOpenHelper compares them when
    // the database opens.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Every column is NOT NULL and eventId is the primary key. This column list must stay in
        // step with the one onValidateSchema expects, or opening an existing file reports a
        // mismatch.
        db.execSQL("CREATE TABLE IF NOT EXISTS `content_events` (`eventId` TEXT NOT NULL, `accountId` TEXT NOT NULL, `occurredAtMs` INTEGER NOT NULL, `eventType` INTEGER NOT NULL, `payload` BLOB NOT NULL, `state` INTEGER NOT NULL, `attemptCount` INTEGER NOT NULL, `nextAttemptAt` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`eventId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps room_master_table at a single row, even when the
        // tables are created again.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6eb3eb5f9a54f34a56556d842bd9be77')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Runs for a destructive migration. The table is dropped before the callbacks hear of it.
        db.execSQL("DROP TABLE IF EXISTS `content_events`");
        // mCallbacks is null when no callbacks were added to the builder, so each loop here is
        // guarded.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The open database is stored and the invalidation tracker is set up before the callbacks
        // run, so their queries already go through this database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // Expected schema, built to match createAllTables. eventId is primary key position 1,
        // every other column has 0, none has a default, and there are no foreign keys or indices.
        // A column missing on disk, or with a different type, makes the equals check fail.
        final HashMap<String, TableInfo.Column> _columnsContentEvents = new HashMap<String, TableInfo.Column>(9);
        _columnsContentEvents.put("eventId", new TableInfo.Column("eventId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContentEvents.put("accountId", new TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContentEvents.put("occurredAtMs", new TableInfo.Column("occurredAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContentEvents.put("eventType", new TableInfo.Column("eventType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContentEvents.put("payload", new TableInfo.Column("payload", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContentEvents.put("state", new TableInfo.Column("state", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContentEvents.put("attemptCount", new TableInfo.Column("attemptCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContentEvents.put("nextAttemptAt", new TableInfo.Column("nextAttemptAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContentEvents.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContentEvents = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesContentEvents = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoContentEvents = new TableInfo("content_events", _columnsContentEvents, _foreignKeysContentEvents, _indicesContentEvents);
        // Reads the table as it exists in the file, for comparison with the expected TableInfo.
        final TableInfo _existingContentEvents = TableInfo.read(db, "content_events");
        if (!_infoContentEvents.equals(_existingContentEvents)) {
          // The message carries both the expected and the found schema, so a mismatch can be read
          // straight from it.
          return new RoomOpenHelper.ValidationResult(false, "content_events(org.elvefen.events.outbox.ContentEventEntity).\n"
                  + " Expected:\n" + _infoContentEvents + "\n"
                  + " Found:\n" + _existingContentEvents);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "6eb3eb5f9a54f34a56556d842bd9be77", "6eb3eb5f9a54f34a56556d842bd9be77");
    // The file name comes from config.name. For SupportSQLiteOpenHelper, a null name gives an
    // in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // content_events is the only observed table; there are no shadow tables or views to map.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "content_events");
  }

  @Override
  public void clearAllTables() {
    // Room refuses the main thread here unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `content_events`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction is in the finally block, so a failed DELETE is rolled back rather than left
      // open.
      super.endTransaction();
      // The checkpoint writes the log back into the main file before VACUUM shrinks it. VACUUM
      // cannot run inside a transaction, so it is skipped when a caller still holds an outer one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Lists the converters the DAO needs, so Room can check that the builder supplied them.
    _typeConvertersMap.put(ContentEventDao.class, ContentEventDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new java.util.ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public ContentEventDao contentEventDao() {
    // Fast path with no lock once the DAO exists.
    if (_contentEventDao != null) {
      return _contentEventDao;
    } else {
      synchronized(this) {
        // Checked again under the lock, so two threads racing past the first check still create
        // only one DAO.
        if(_contentEventDao == null) {
          _contentEventDao = new ContentEventDao_Impl(this);
        }
        return _contentEventDao;
      }
    }
  }
}
