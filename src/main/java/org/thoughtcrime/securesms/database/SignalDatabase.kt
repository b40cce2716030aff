package org.thoughtcrime.securesms.database

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.elvefen.data.local.database.StickerDatabaseV2
import org.thoughtcrime.securesms.dependencies.ApplicationDependencies

/**
 * The host's own SQLite database of recipients, chat threads and messages (stands in for the
 * missing host class), in the file [DATABASE_NAME] of the app. It is opened for the current
 * Application on first use and opened afresh when the Application changes (a new test).
 */
class SignalDatabase private constructor(application: Application) :
  SQLiteOpenHelper(application, DATABASE_NAME, null, DATABASE_VERSION) {

  val recipientTable = RecipientTable(this)
  val threadTable = ThreadTable(this)
  val messageTable = MessageTable(this)
  val mmsSmsTable = MmsSmsTable(this)
  val stickerDatabase = StickerDatabaseV2(this)

  override fun onCreate(db: SQLiteDatabase) {
    db.execSQL(RecipientTable.CREATE_TABLE)
    db.execSQL(ThreadTable.CREATE_TABLE)
    db.execSQL(MessageTable.CREATE_TABLE)
    MessageTable.CREATE_INDEXES.forEach(db::execSQL)
  }

  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

  companion object {
    const val DATABASE_NAME = "signal.db"
    private const val DATABASE_VERSION = 1

    private var instance: SignalDatabase? = null
    private var instanceApplication: Application? = null

    private val instance_: SignalDatabase
      @Synchronized get() {
        val application = ApplicationDependencies.getApplication()
        if (instance == null || instanceApplication !== application) {
          instance?.close()
          instance = SignalDatabase(application)
          instanceApplication = application
        }
        return instance!!
      }

    @JvmStatic
    @get:JvmName("recipientsTable")
    val recipients: RecipientTable
      get() = instance_.recipientTable

    @JvmStatic
    fun recipients(): RecipientTable = instance_.recipientTable

    @JvmStatic
    @get:JvmName("threadsTable")
    val threads: ThreadTable
      get() = instance_.threadTable

    @JvmStatic
    fun threads(): ThreadTable = instance_.threadTable

    /** The sticker packs saved on the device. */
    @JvmStatic
    fun sticker_db_v2(): StickerDatabaseV2 = instance_.stickerDatabase

    @JvmStatic
    @get:JvmName("mmsTable")
    val mms: MessageTable
      get() = instance_.messageTable

    @JvmStatic
    fun mmsSms(): MmsSmsTable = instance_.mmsSmsTable

    /** The writable database itself, which a backup restore writes into. */
    @JvmStatic
    val backupDatabase: SQLiteDatabase
      get() = instance_.writableDatabase

    /** Brings a restored database to this schema: the tables a backup lacked are made, and the version set. */
    @JvmStatic
    fun upgradeRestored(db: SQLiteDatabase) {
      val tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", arrayOf("table")).use { c ->
        generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet()
      }
      if (RecipientTable.TABLE_NAME !in tables) db.execSQL(RecipientTable.CREATE_TABLE)
      if (ThreadTable.TABLE_NAME !in tables) db.execSQL(ThreadTable.CREATE_TABLE)
      if (MessageTable.TABLE_NAME !in tables) {
        db.execSQL(MessageTable.CREATE_TABLE)
        MessageTable.CREATE_INDEXES.forEach(db::execSQL)
      }
      db.version = DATABASE_VERSION
    }

    /** Runs the block in one transaction of the database; it is committed when the block returns. */
    @JvmStatic
    fun <T> runInTransaction(block: () -> T): T {
      val db = instance_.writableDatabase
      db.beginTransaction()
      try {
        val result = block()
        db.setTransactionSuccessful()
        return result
      } finally {
        db.endTransaction()
      }
    }
  }
}
