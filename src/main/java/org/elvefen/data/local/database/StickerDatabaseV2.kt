package org.elvefen.data.local.database

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.elvefen.request.models.StickerItem
import org.elvefen.request.models.StickerPackData
import org.elvefen.request.models.StickerPackWithStickers

/**
 * The sticker packs saved on the device (the user's packs, for the chat's sticker keyboard and
 * comment stickers): one row per pack, keyed by the pack's name, and its stickers, joined by
 * [StickerItem.packName]. Kept in the host's database ([helper]); the tables are made on first use.
 */
class StickerDatabaseV2(private val helper: SQLiteOpenHelper) {

  companion object {
    private const val PACKS = "StickerPackData"
    private const val STICKERS = "StickerItem"

    private val CREATE = listOf(
      """CREATE TABLE IF NOT EXISTS $PACKS (
        id INTEGER NOT NULL, title TEXT NOT NULL, name TEXT NOT NULL PRIMARY KEY, coverFilePath TEXT,
        coverFileType TEXT, insertedTime INTEGER NOT NULL, isPremium INTEGER NOT NULL)""",
      """CREATE TABLE IF NOT EXISTS $STICKERS (
        id INTEGER NOT NULL PRIMARY KEY, url TEXT, emoji TEXT, type TEXT, packName TEXT NOT NULL,
        lastUsedTime INTEGER NOT NULL)""",
    )
  }

  @Volatile
  private var created = false

  private val db: SQLiteDatabase
    get() {
      val db = helper.writableDatabase
      if (!created) {
        CREATE.forEach(db::execSQL)
        created = true
      }
      return db
    }

  /**
   * Saves the pack and its stickers in one transaction; a pack saved again (same name) is
   * replaced, stickers already saved keep their last-used time.
   */
  suspend fun insertPackWithStickers(pack: StickerPackData, stickers: List<StickerItem>) = withContext(Dispatchers.IO) {
    val db = db
    db.beginTransaction()
    try {
      db.insertWithOnConflict(PACKS, null, ContentValues().apply {
        put("id", pack.id)
        put("title", pack.title)
        put("name", pack.name)
        put("coverFilePath", pack.coverFilePath)
        put("coverFileType", pack.coverFileType)
        put("insertedTime", pack.insertedTime)
        put("isPremium", if (pack.isPremium) 1 else 0)
      }, SQLiteDatabase.CONFLICT_REPLACE)
      stickers.forEach { sticker ->
        val lastUsed = db.rawQuery("SELECT lastUsedTime FROM $STICKERS WHERE id = ?", arrayOf(sticker.id.toString())).use {
          if (it.moveToFirst()) it.getLong(0) else sticker.lastUsedTime
        }
        db.insertWithOnConflict(STICKERS, null, ContentValues().apply {
          put("id", sticker.id)
          put("url", sticker.url)
          put("emoji", sticker.emoji)
          put("type", sticker.type)
          put("packName", sticker.packName)
          put("lastUsedTime", lastUsed)
        }, SQLiteDatabase.CONFLICT_REPLACE)
      }
      db.setTransactionSuccessful()
    } finally {
      db.endTransaction()
    }
  }

  /**
   * Removes the pack with this id and its stickers.
   */
  suspend fun deleteStickerPackWithStickers(packId: Int) = withContext(Dispatchers.IO) {
    val db = db
    db.beginTransaction()
    try {
      db.delete(STICKERS, "packName IN (SELECT name FROM $PACKS WHERE id = ?)", arrayOf(packId.toString()))
      db.delete(PACKS, "id = ?", arrayOf(packId.toString()))
      db.setTransactionSuccessful()
    } finally {
      db.endTransaction()
    }
  }

  /**
   * Every saved pack with its stickers, the packs in the order they were saved.
   */
  suspend fun getPacksWithStickers(): List<StickerPackWithStickers> = withContext(Dispatchers.IO) {
    val db = db
    val packs = db.rawQuery("SELECT * FROM $PACKS ORDER BY insertedTime", null).use { c ->
      generateSequence { if (c.moveToNext()) c.toPack() else null }.toList()
    }
    packs.map { pack ->
      val stickers = db.rawQuery("SELECT * FROM $STICKERS WHERE packName = ? ORDER BY rowid", arrayOf(pack.name)).use { c ->
        generateSequence { if (c.moveToNext()) c.toSticker() else null }.toList()
      }
      StickerPackWithStickers(pack, stickers)
    }
  }

  /**
   * Marks the sticker as sent at [time] (recent stickers come first by this time).
   */
  suspend fun updateLastUsedTime(stickerId: Int, time: Long) = withContext(Dispatchers.IO) {
    db.update(STICKERS, ContentValues().apply { put("lastUsedTime", time) }, "id = ?", arrayOf(stickerId.toString()))
    Unit
  }

  private fun Cursor.string(column: String): String? = getString(getColumnIndexOrThrow(column))
  private fun Cursor.long(column: String): Long = getLong(getColumnIndexOrThrow(column))

  private fun Cursor.toPack() = StickerPackData(
    id = long("id").toInt(),
    title = string("title").orEmpty(),
    name = string("name").orEmpty(),
    coverFilePath = string("coverFilePath"),
    coverFileType = string("coverFileType"),
    insertedTime = long("insertedTime"),
    isPremium = long("isPremium") != 0L,
  )

  private fun Cursor.toSticker() = StickerItem(
    id = long("id").toInt(),
    url = string("url"),
    emoji = string("emoji"),
    type = string("type"),
    packName = string("packName").orEmpty(),
    lastUsedTime = long("lastUsedTime"),
  )
}
