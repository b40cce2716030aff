/*
 * Defines the concrete Room database behind SocialDatabase. It builds the SQLite open helper,
 * creates, drops, validates and clears eight tables, and hands out one lazily built implementation
 * of each of its seven DAOs. When a connection opens, RoomOpenHelper drives the delegate built in
 * createOpenHelper: createAllTables and onCreate on a new file, migration hooks and
 * onValidateSchema when the stored version differs, then onOpen to bind mDatabase and the
 * invalidation tracker. The CREATE statements, the TableInfo checks, the DROP and DELETE lists and
 * the tracker's table names each repeat the same eight tables. Adding, renaming or retyping a
 * table therefore means editing all of them together.
 */
package org.elvefen.data.local.database;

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

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elvefen.business.worktimesettings.dao.WorkTimeSettingsDao;
import org.elvefen.business.worktimesettings.dao.WorkTimeSettingsDao_Impl;
import org.elvefen.data.local.dao.ContactsBirthdayDao;
import org.elvefen.data.local.dao.ContactsBirthdayDao_Impl;
import org.elvefen.data.local.dao.RecommendationReelsDao;
import org.elvefen.data.local.dao.RecommendationReelsDao_Impl;
import org.elvefen.data.local.dao.SocialDao;
import org.elvefen.data.local.dao.SocialDao_Impl;
import org.elvefen.data.local.dao.StickerSearchDao;
import org.elvefen.data.local.dao.StickerSearchDao_Impl;
import org.elvefen.data.local.dao.SubscriptionPostDao;
import org.elvefen.data.local.dao.SubscriptionPostDao_Impl;
import org.elvefen.report.dao.ReportCategoryDao;
import org.elvefen.report.dao.ReportCategoryDao_Impl;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SocialDatabase_Impl extends SocialDatabase {
  // Each DAO field starts null and is set at most once by its getter below. volatile lets the
  // getter's unlocked first read see a fully built instance that another thread published.
  private volatile SocialDao _socialDao;

  private volatile ReportCategoryDao _reportCategoryDao;

  private volatile WorkTimeSettingsDao _workTimeSettingsDao;

  private volatile ContactsBirthdayDao _contactsBirthdayDao;

  private volatile StickerSearchDao _stickerSearchDao;

  private volatile SubscriptionPostDao _subscriptionPostDao;

  private volatile RecommendationReelsDao _recommendationReelsDao;

  // Wraps the schema delegate in a RoomOpenHelper callback and asks the configured factory for a
  // SupportSQLiteOpenHelper. The delegate methods run only when a connection is actually opened,
  // not here. The two hash strings after the delegate are the identity hash and legacy hash.
  // RoomOpenHelper compares them with the row stored in room_master_table to decide whether the
  // file on disk has the expected schema.
  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The number given to the delegate is the schema version checked against the file's stored
    // version on open. A difference sends Room down its migration path: configured migrations run,
    // or, where the configuration allows, dropAllTables followed by createAllTables.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(43) {
      // Runs once on a brand new file, before onCreate. IF NOT EXISTS keeps each statement from
      // failing on a table that is already there.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Each column's SQL type and NOT NULL flag here must agree with its TableInfo.Column in
        // onValidateSchema. For example, isVerified is INTEGER NOT NULL here and notNull=true
        // there, while level is nullable INTEGER in both.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `my_profile` (`id` INTEGER NOT NULL, `profileName` TEXT, `username` TEXT, `description` TEXT, `avatar` TEXT, `isVerified` INTEGER NOT NULL, `cacheDate` INTEGER NOT NULL, `gender` INTEGER NOT NULL, `birthday` INTEGER NOT NULL, `membershipTypes` TEXT, `level` INTEGER, `levelIcon` TEXT, `businessCategory` TEXT, `avatars` TEXT, PRIMARY KEY(`id`))");
        // The composite key (id, type) lets the same id appear once per type. PRIMARY KEY lists id
        // first and type second, which is why validation gives id position 1 and type position 2.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `complaintCategories` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `subs` TEXT NOT NULL, `type` INTEGER NOT NULL, `expire` INTEGER NOT NULL, PRIMARY KEY(`id`, `type`))");
        // id is INTEGER PRIMARY KEY AUTOINCREMENT without NOT NULL, so SQLite assigns it when null
        // is inserted. For the same reason validation expects notNull=false for it. expire is
        // nullable here, unlike the NOT NULL expire columns in the category tables.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `timeZone` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `timezones` TEXT, `expire` INTEGER)");
        // Keyed by userId alone, so a second row for the same userId conflicts with the first.
        // birthday and insertedTime are stored as TEXT here, whereas sticker_search_history keeps
        // its insertedTime as INTEGER.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `contacts_birthday` (`username` TEXT, `profileName` TEXT, `avatar` TEXT, `userId` INTEGER NOT NULL, `birthday` TEXT, `uuid` TEXT, `contactName` TEXT, `isCancel` INTEGER NOT NULL, `isCancelChat` INTEGER NOT NULL, `insertedTime` TEXT, PRIMARY KEY(`userId`))");
        // recommendation_reels and subscription_posts share an identical 23-column layout, but
        // they are separate tables with separate keys. user, hashtags, medias, target and repost
        // are TEXT, so any structured value in them is held as a string. cachedMediaRatio is the
        // only REAL column.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `recommendation_reels` (`id` INTEGER NOT NULL, `user` TEXT, `description` TEXT, `hashtags` TEXT, `medias` TEXT, `createAt` INTEGER, `likesCount` INTEGER NOT NULL, `superLikesCount` INTEGER NOT NULL, `commentsCount` INTEGER NOT NULL, `sharesCount` INTEGER NOT NULL, `isLiked` INTEGER NOT NULL, `isSelf` INTEGER NOT NULL, `saved` INTEGER NOT NULL, `viewCount` INTEGER NOT NULL, `allowDownload` INTEGER NOT NULL, `commentAvailable` INTEGER NOT NULL, `hasAiBadge` INTEGER NOT NULL, `isAdultContent` INTEGER NOT NULL, `target` TEXT, `targetStatus` TEXT, `repost` TEXT, `repostSaved` INTEGER NOT NULL, `cachedMediaRatio` REAL NOT NULL, PRIMARY KEY(`id`))");
        // Same layout as recommendation_reels. A column change meant for both must be made in both
        // CREATE statements and both validation blocks.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `subscription_posts` (`id` INTEGER NOT NULL, `user` TEXT, `description` TEXT, `hashtags` TEXT, `medias` TEXT, `createAt` INTEGER, `likesCount` INTEGER NOT NULL, `superLikesCount` INTEGER NOT NULL, `commentsCount` INTEGER NOT NULL, `sharesCount` INTEGER NOT NULL, `isLiked` INTEGER NOT NULL, `isSelf` INTEGER NOT NULL, `saved` INTEGER NOT NULL, `viewCount` INTEGER NOT NULL, `allowDownload` INTEGER NOT NULL, `commentAvailable` INTEGER NOT NULL, `hasAiBadge` INTEGER NOT NULL, `isAdultContent` INTEGER NOT NULL, `target` TEXT, `targetStatus` TEXT, `repost` TEXT, `repostSaved` INTEGER NOT NULL, `cachedMediaRatio` REAL NOT NULL, PRIMARY KEY(`id`))");
        // title and name are TEXT NOT NULL, so a row without them is rejected by SQLite.
        // insertedTime may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `sticker_search_history` (`id` INTEGER NOT NULL, `title` TEXT NOT NULL, `name` TEXT NOT NULL, `insertedTime` INTEGER, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `userReportCategory` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `expire` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // room_master_table is Room's own bookkeeping table. It is created here so a new file
        // records its identity hash immediately, and it is left out of the drop, delete and
        // tracker lists.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps one identity row that is overwritten, never
        // duplicated, each time createAllTables runs.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e89a31ec5d6db9a2d323bd41176d6ac8')");
      }

      // Used for destructive migration. It removes the eight data tables, then tells every
      // registered callback. Drop order is free because no table declares a foreign key, as the
      // empty foreign-key sets in onValidateSchema show.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `my_profile`");
        _db.execSQL("DROP TABLE IF EXISTS `complaintCategories`");
        _db.execSQL("DROP TABLE IF EXISTS `timeZone`");
        _db.execSQL("DROP TABLE IF EXISTS `contacts_birthday`");
        _db.execSQL("DROP TABLE IF EXISTS `recommendation_reels`");
        _db.execSQL("DROP TABLE IF EXISTS `subscription_posts`");
        _db.execSQL("DROP TABLE IF EXISTS `sticker_search_history`");
        _db.execSQL("DROP TABLE IF EXISTS `userReportCategory`");
        // mCallbacks is inherited from RoomDatabase and may be null when no callback was added, so
        // the null check skips the loop instead of throwing.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Runs after createAllTables on a new file and only forwards to the registered callbacks.
      // Any first-run seeding has to come from one of those callbacks.
      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Runs on every open, after any creation or migration has finished.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The connection is stored in RoomDatabase's mDatabase before the tracker and callbacks
        // run, so the database already counts as open when they use it.
        mDatabase = _db;
        // Prepares change tracking on this connection for the tables listed in
        // createInvalidationTracker. Without this step, observers of those tables would not learn
        // about writes.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Removes Room's FTS content-sync triggers before migrations run. No table here is an FTS
      // table, so onPostMigrate below has nothing to recreate.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Checks the tables one by one in a fixed order and returns at the first mismatch, so a
      // failure names only the first bad table. A true result needs all eight to match. For each
      // table it builds the expected TableInfo, reads the actual one from the file and compares
      // them. Room runs this after migrating, and a false result makes it reject the database with
      // the message built here.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The initial capacity equals the column count (14), so the map never resizes while it is
        // filled.
        final HashMap<String, TableInfo.Column> _columnsMyProfile = new HashMap<String, TableInfo.Column>(14);
        // Column arguments are name, SQL type, notNull, primary-key position, default value and
        // origin marker. The position is 0 for non-key columns and 1-based for key columns: id
        // here is INTEGER, notNull=true, position 1, matching PRIMARY KEY(`id`). Every column has
        // a null default because no DEFAULT clause appears in the CREATE statement.
        _columnsMyProfile.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMyProfile.put("profileName", new TableInfo.Column("profileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMyProfile.put("username", new TableInfo.Column("username", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMyProfile.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMyProfile.put("avatar", new TableInfo.Column("avatar", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMyProfile.put("isVerified", new TableInfo.Column("isVerified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMyProfile.put("cacheDate", new TableInfo.Column("cacheDate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMyProfile.put("gender", new TableInfo.Column("gender", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMyProfile.put("birthday", new TableInfo.Column("birthday", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMyProfile.put("membershipTypes", new TableInfo.Column("membershipTypes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMyProfile.put("level", new TableInfo.Column("level", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMyProfile.put("levelIcon", new TableInfo.Column("levelIcon", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMyProfile.put("businessCategory", new TableInfo.Column("businessCategory", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMyProfile.put("avatars", new TableInfo.Column("avatars", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The foreign-key and index sets are empty because the CREATE statement declares neither.
        // Adding an index there without adding it here would make validation fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysMyProfile = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMyProfile = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMyProfile = new TableInfo("my_profile", _columnsMyProfile, _foreignKeysMyProfile, _indicesMyProfile);
        final TableInfo _existingMyProfile = TableInfo.read(_db, "my_profile");
        // Equality covers the table name, every column's type affinity, nullability, key position
        // and default, plus foreign keys and indices. One differing column is enough to fail.
        if (!_infoMyProfile.equals(_existingMyProfile)) {
          // The message pairs the table with the entity class it maps to and prints both layouts,
          // so a mismatch can be compared column by column.
          return new RoomOpenHelper.ValidationResult(false, "my_profile(org.elvefen.request.models.MyProfileData).\n"
                  + " Expected:\n" + _infoMyProfile + "\n"
                  + " Found:\n" + _existingMyProfile);
        }
        // Same steps as my_profile, with five columns and a two-column key.
        final HashMap<String, TableInfo.Column> _columnsComplaintCategories = new HashMap<String, TableInfo.Column>(5);
        _columnsComplaintCategories.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsComplaintCategories.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsComplaintCategories.put("subs", new TableInfo.Column("subs", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // type is the second key column. Reordering PRIMARY KEY(`id`, `type`) would swap the
        // positions 1 and 2 and break validation.
        _columnsComplaintCategories.put("type", new TableInfo.Column("type", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsComplaintCategories.put("expire", new TableInfo.Column("expire", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysComplaintCategories = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesComplaintCategories = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoComplaintCategories = new TableInfo("complaintCategories", _columnsComplaintCategories, _foreignKeysComplaintCategories, _indicesComplaintCategories);
        final TableInfo _existingComplaintCategories = TableInfo.read(_db, "complaintCategories");
        if (!_infoComplaintCategories.equals(_existingComplaintCategories)) {
          return new RoomOpenHelper.ValidationResult(false, "complaintCategories(org.elvefen.report.models.ComplaintCategory).\n"
                  + " Expected:\n" + _infoComplaintCategories + "\n"
                  + " Found:\n" + _existingComplaintCategories);
        }
        final HashMap<String, TableInfo.Column> _columnsTimeZone = new HashMap<String, TableInfo.Column>(3);
        // notNull is false because the CREATE statement gives this AUTOINCREMENT key no NOT NULL.
        // Adding NOT NULL there would require true here.
        _columnsTimeZone.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimeZone.put("timezones", new TableInfo.Column("timezones", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimeZone.put("expire", new TableInfo.Column("expire", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTimeZone = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTimeZone = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTimeZone = new TableInfo("timeZone", _columnsTimeZone, _foreignKeysTimeZone, _indicesTimeZone);
        final TableInfo _existingTimeZone = TableInfo.read(_db, "timeZone");
        if (!_infoTimeZone.equals(_existingTimeZone)) {
          return new RoomOpenHelper.ValidationResult(false, "timeZone(org.elvefen.request.models.TimeZonesList).\n"
                  + " Expected:\n" + _infoTimeZone + "\n"
                  + " Found:\n" + _existingTimeZone);
        }
        // Ten columns, all declared without defaults, and no indices.
        final HashMap<String, TableInfo.Column> _columnsContactsBirthday = new HashMap<String, TableInfo.Column>(10);
        _columnsContactsBirthday.put("username", new TableInfo.Column("username", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactsBirthday.put("profileName", new TableInfo.Column("profileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactsBirthday.put("avatar", new TableInfo.Column("avatar", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Key position counts places inside PRIMARY KEY, not places in the table. userId is the
        // fourth column but holds position 1.
        _columnsContactsBirthday.put("userId", new TableInfo.Column("userId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactsBirthday.put("birthday", new TableInfo.Column("birthday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactsBirthday.put("uuid", new TableInfo.Column("uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactsBirthday.put("contactName", new TableInfo.Column("contactName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactsBirthday.put("isCancel", new TableInfo.Column("isCancel", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactsBirthday.put("isCancelChat", new TableInfo.Column("isCancelChat", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactsBirthday.put("insertedTime", new TableInfo.Column("insertedTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContactsBirthday = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesContactsBirthday = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoContactsBirthday = new TableInfo("contacts_birthday", _columnsContactsBirthday, _foreignKeysContactsBirthday, _indicesContactsBirthday);
        final TableInfo _existingContactsBirthday = TableInfo.read(_db, "contacts_birthday");
        if (!_infoContactsBirthday.equals(_existingContactsBirthday)) {
          return new RoomOpenHelper.ValidationResult(false, "contacts_birthday(org.elvefen.request.models.ContactsBirthdayResponse).\n"
                  + " Expected:\n" + _infoContactsBirthday + "\n"
                  + " Found:\n" + _existingContactsBirthday);
        }
        // Capacity 23 matches the 23 columns of the reels table.
        final HashMap<String, TableInfo.Column> _columnsRecommendationReels = new HashMap<String, TableInfo.Column>(23);
        _columnsRecommendationReels.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecommendationReels.put("user", new TableInfo.Column("user", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecommendationReels.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecommendationReels.put("hashtags", new TableInfo.Column("hashtags", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecommendationReels.put("medias", new TableInfo.Column("medias", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecommendationReels.put("createAt", new TableInfo.Column("createAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecommendationReels.put("likesCount", new TableInfo.Column("likesCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecommendationReels.put("superLikesCount", new TableInfo.Column("superLikesCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecommendationReels.put("commentsCount", new TableInfo.Column("commentsCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecommendationReels.put("sharesCount", new TableInfo.Column("sharesCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecommendationReels.put("isLiked", new TableInfo.Column("isLiked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecommendationReels.put("isSelf", new TableInfo.Column("isSelf", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecommendationReels.put("saved", new TableInfo.Column("saved", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecommendationReels.put("viewCount", new TableInfo.Column("viewCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecommendationReels.put("allowDownload", new TableInfo.Column("allowDownload", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecommendationReels.put("commentAvailable", new TableInfo.Column("commentAvailable", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecommendationReels.put("hasAiBadge", new TableInfo.Column("hasAiBadge", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecommendationReels.put("isAdultContent", new TableInfo.Column("isAdultContent", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecommendationReels.put("target", new TableInfo.Column("target", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecommendationReels.put("targetStatus", new TableInfo.Column("targetStatus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecommendationReels.put("repost", new TableInfo.Column("repost", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecommendationReels.put("repostSaved", new TableInfo.Column("repostSaved", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // cachedMediaRatio is checked with REAL affinity and notNull=true, matching REAL NOT NULL
        // in the CREATE statement.
        _columnsRecommendationReels.put("cachedMediaRatio", new TableInfo.Column("cachedMediaRatio", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRecommendationReels = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRecommendationReels = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRecommendationReels = new TableInfo("recommendation_reels", _columnsRecommendationReels, _foreignKeysRecommendationReels, _indicesRecommendationReels);
        final TableInfo _existingRecommendationReels = TableInfo.read(_db, "recommendation_reels");
        if (!_infoRecommendationReels.equals(_existingRecommendationReels)) {
          return new RoomOpenHelper.ValidationResult(false, "recommendation_reels(org.elvefen.data.local.entity.RecommendationReelsEntity).\n"
                  + " Expected:\n" + _infoRecommendationReels + "\n"
                  + " Found:\n" + _existingRecommendationReels);
        }
        // A separate but identical expected layout for subscription_posts. Editing only one of the
        // two post-table blocks leaves the other table still validated against its old layout.
        final HashMap<String, TableInfo.Column> _columnsSubscriptionPosts = new HashMap<String, TableInfo.Column>(23);
        _columnsSubscriptionPosts.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscriptionPosts.put("user", new TableInfo.Column("user", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscriptionPosts.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscriptionPosts.put("hashtags", new TableInfo.Column("hashtags", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscriptionPosts.put("medias", new TableInfo.Column("medias", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscriptionPosts.put("createAt", new TableInfo.Column("createAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscriptionPosts.put("likesCount", new TableInfo.Column("likesCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscriptionPosts.put("superLikesCount", new TableInfo.Column("superLikesCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscriptionPosts.put("commentsCount", new TableInfo.Column("commentsCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscriptionPosts.put("sharesCount", new TableInfo.Column("sharesCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscriptionPosts.put("isLiked", new TableInfo.Column("isLiked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscriptionPosts.put("isSelf", new TableInfo.Column("isSelf", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscriptionPosts.put("saved", new TableInfo.Column("saved", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscriptionPosts.put("viewCount", new TableInfo.Column("viewCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscriptionPosts.put("allowDownload", new TableInfo.Column("allowDownload", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscriptionPosts.put("commentAvailable", new TableInfo.Column("commentAvailable", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscriptionPosts.put("hasAiBadge", new TableInfo.Column("hasAiBadge", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscriptionPosts.put("isAdultContent", new TableInfo.Column("isAdultContent", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscriptionPosts.put("target", new TableInfo.Column("target", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscriptionPosts.put("targetStatus", new TableInfo.Column("targetStatus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscriptionPosts.put("repost", new TableInfo.Column("repost", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscriptionPosts.put("repostSaved", new TableInfo.Column("repostSaved", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscriptionPosts.put("cachedMediaRatio", new TableInfo.Column("cachedMediaRatio", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSubscriptionPosts = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSubscriptionPosts = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSubscriptionPosts = new TableInfo("subscription_posts", _columnsSubscriptionPosts, _foreignKeysSubscriptionPosts, _indicesSubscriptionPosts);
        final TableInfo _existingSubscriptionPosts = TableInfo.read(_db, "subscription_posts");
        if (!_infoSubscriptionPosts.equals(_existingSubscriptionPosts)) {
          return new RoomOpenHelper.ValidationResult(false, "subscription_posts(org.elvefen.data.local.entity.SubscriptionPostEntity).\n"
                  + " Expected:\n" + _infoSubscriptionPosts + "\n"
                  + " Found:\n" + _existingSubscriptionPosts);
        }
        // Four columns. title and name are required, and insertedTime is a nullable INTEGER.
        final HashMap<String, TableInfo.Column> _columnsStickerSearchHistory = new HashMap<String, TableInfo.Column>(4);
        _columnsStickerSearchHistory.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStickerSearchHistory.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStickerSearchHistory.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStickerSearchHistory.put("insertedTime", new TableInfo.Column("insertedTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStickerSearchHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStickerSearchHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStickerSearchHistory = new TableInfo("sticker_search_history", _columnsStickerSearchHistory, _foreignKeysStickerSearchHistory, _indicesStickerSearchHistory);
        final TableInfo _existingStickerSearchHistory = TableInfo.read(_db, "sticker_search_history");
        if (!_infoStickerSearchHistory.equals(_existingStickerSearchHistory)) {
          return new RoomOpenHelper.ValidationResult(false, "sticker_search_history(org.elvefen.request.models.StickerSearchHistoryData).\n"
                  + " Expected:\n" + _infoStickerSearchHistory + "\n"
                  + " Found:\n" + _existingStickerSearchHistory);
        }
        // Three columns, all NOT NULL, keyed by id.
        final HashMap<String, TableInfo.Column> _columnsUserReportCategory = new HashMap<String, TableInfo.Column>(3);
        _columnsUserReportCategory.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserReportCategory.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserReportCategory.put("expire", new TableInfo.Column("expire", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUserReportCategory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUserReportCategory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUserReportCategory = new TableInfo("userReportCategory", _columnsUserReportCategory, _foreignKeysUserReportCategory, _indicesUserReportCategory);
        final TableInfo _existingUserReportCategory = TableInfo.read(_db, "userReportCategory");
        if (!_infoUserReportCategory.equals(_existingUserReportCategory)) {
          return new RoomOpenHelper.ValidationResult(false, "userReportCategory(org.elvefen.request.models.UserReportCategory).\n"
                  + " Expected:\n" + _infoUserReportCategory + "\n"
                  + " Found:\n" + _existingUserReportCategory);
        }
        // Reached only when all eight tables matched, so Room accepts the database and goes on to
        // onOpen.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "e89a31ec5d6db9a2d323bd41176d6ac8", "bec939b7c9e60436ce95d9a19299f547");
    // The helper configuration takes its context and file name from Room's configuration. With a
    // null name, SupportSQLiteOpenHelper opens an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the builder, so it decides which SQLite implementation backs the
    // helper.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Builds the tracker that watches the eight data tables for writes, so observers can be notified
  // when any of them changes.
  @Override
  public InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because there are no FTS shadow tables and no views to map back to base
    // tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // These names must match the created tables exactly. A table left out here would be written
    // without notifying its observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "my_profile","complaintCategories","timeZone","contacts_birthday","recommendation_reels","subscription_posts","sticker_search_history","userReportCategory");
  }

  // Empties every data table but keeps the schema and room_master_table, then compacts the file.
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because the deletes and VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All eight deletes share one transaction, so if any statement throws, endTransaction rolls
      // every table back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `my_profile`");
      _db.execSQL("DELETE FROM `complaintCategories`");
      _db.execSQL("DELETE FROM `timeZone`");
      _db.execSQL("DELETE FROM `contacts_birthday`");
      _db.execSQL("DELETE FROM `recommendation_reels`");
      _db.execSQL("DELETE FROM `subscription_posts`");
      _db.execSQL("DELETE FROM `sticker_search_history`");
      _db.execSQL("DELETE FROM `userReportCategory`");
      // Marks the transaction to commit. If any delete above threw, this line is skipped and the
      // work is rolled back.
      super.setTransactionSuccessful();
    } finally {
      // Runs in finally, so the transaction always ends, committing or rolling back, before the
      // cleanup steps.
      super.endTransaction();
      // A FULL write-ahead-log checkpoint moves the logged deletions into the main file. Closing
      // the result releases the cursor that query returns.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction. Because beginTransaction nests, a caller's
      // still-open outer transaction keeps inTransaction true and VACUUM is skipped.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each DAO interface to the converter classes its implementation reports needing. Room uses
  // this map to match those needs against the converters supplied to the builder.
  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(SocialDao.class, SocialDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ReportCategoryDao.class, ReportCategoryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(WorkTimeSettingsDao.class, WorkTimeSettingsDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ContactsBirthdayDao.class, ContactsBirthdayDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(StickerSearchDao.class, StickerSearchDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SubscriptionPostDao.class, SubscriptionPostDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(RecommendationReelsDao.class, RecommendationReelsDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // No auto-migration specs are declared, so the set is empty.
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // No auto-migrations are declared, so upgrades rely on migrations given to the builder or on
  // destructive fallback.
  @Override
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return Arrays.asList();
  }

  // Creates the DAO on first use and returns the same instance afterwards. The implementation is
  // bound to this database object.
  @Override
  public SocialDao socialDao() {
    // Fast path without locking once the instance exists. Correctness depends on the field being
    // volatile.
    if (_socialDao != null) {
      return _socialDao;
    } else {
      // All seven getters lock on this database, so first-time creation of different DAOs is
      // serialized briefly.
      synchronized(this) {
        // Checked again under the lock because another thread may have created the DAO between the
        // unlocked read and acquiring the lock.
        if(_socialDao == null) {
          _socialDao = new SocialDao_Impl(this);
        }
        return _socialDao;
      }
    }
  }

  // Same double-checked creation as socialDao, for the report-category DAO and its own field.
  @Override
  public ReportCategoryDao reportCategoryDao() {
    if (_reportCategoryDao != null) {
      return _reportCategoryDao;
    } else {
      synchronized(this) {
        if(_reportCategoryDao == null) {
          _reportCategoryDao = new ReportCategoryDao_Impl(this);
        }
        return _reportCategoryDao;
      }
    }
  }

  // Same lazy single-instance pattern. Its implementation lives in the work-time settings package,
  // not the local dao package.
  @Override
  public WorkTimeSettingsDao workTimeSettingsDao() {
    if (_workTimeSettingsDao != null) {
      return _workTimeSettingsDao;
    } else {
      synchronized(this) {
        if(_workTimeSettingsDao == null) {
          _workTimeSettingsDao = new WorkTimeSettingsDao_Impl(this);
        }
        return _workTimeSettingsDao;
      }
    }
  }

  // Lazily builds the contacts-birthday DAO once under the shared lock and reuses it afterwards.
  @Override
  public ContactsBirthdayDao contactsBirthdayDao() {
    if (_contactsBirthdayDao != null) {
      return _contactsBirthdayDao;
    } else {
      synchronized(this) {
        if(_contactsBirthdayDao == null) {
          _contactsBirthdayDao = new ContactsBirthdayDao_Impl(this);
        }
        return _contactsBirthdayDao;
      }
    }
  }

  // Lazily builds the sticker-search DAO once under the shared lock and reuses it afterwards.
  @Override
  public StickerSearchDao stickerSearchDao() {
    if (_stickerSearchDao != null) {
      return _stickerSearchDao;
    } else {
      synchronized(this) {
        if(_stickerSearchDao == null) {
          _stickerSearchDao = new StickerSearchDao_Impl(this);
        }
        return _stickerSearchDao;
      }
    }
  }

  // Lazily builds the subscription-post DAO once under the shared lock and reuses it afterwards.
  @Override
  public SubscriptionPostDao subscriptionPostDao() {
    if (_subscriptionPostDao != null) {
      return _subscriptionPostDao;
    } else {
      synchronized(this) {
        if(_subscriptionPostDao == null) {
          _subscriptionPostDao = new SubscriptionPostDao_Impl(this);
        }
        return _subscriptionPostDao;
      }
    }
  }

  // Lazily builds the recommendation-reels DAO once under the shared lock and reuses it
  // afterwards.
  @Override
  public RecommendationReelsDao recommendationReelsDao() {
    if (_recommendationReelsDao != null) {
      return _recommendationReelsDao;
    } else {
      synchronized(this) {
        if(_recommendationReelsDao == null) {
          _recommendationReelsDao = new RecommendationReelsDao_Impl(this);
        }
        return _recommendationReelsDao;
      }
    }
  }
}
