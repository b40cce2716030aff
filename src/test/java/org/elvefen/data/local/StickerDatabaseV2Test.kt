/*
 * Tests StickerDatabaseV2 through a SQLiteOpenHelper that has a null name, which on Android opens
 * an in-memory database. The helper's create and upgrade hooks do nothing, so the sticker class
 * creates its own tables. The test adds two packs, records a sticker's use, adds the first pack
 * again and then deletes it, checking order, kept use times and that the stickers are deleted with
 * their pack.
 */
package org.elvefen.data.local

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlinx.coroutines.runBlocking
import org.elvefen.data.local.database.StickerDatabaseV2
import org.elvefen.request.models.StickerItem
import org.elvefen.request.models.StickerPackData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** P2/P4: packs saved on the device, as adding, re-adding and removing a pack leave them. */
@RunWith(RobolectricTestRunner::class)
class StickerDatabaseV2Test {
  private val helper = object : SQLiteOpenHelper(RuntimeEnvironment.getApplication(), null, null, 1) {
    override fun onCreate(db: SQLiteDatabase) = Unit
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
  }
  private val stickers = StickerDatabaseV2(helper)

  /**
   * The insert time equals the id, so pack 1 is older than pack 2.
   */
  private fun pack(id: Int, name: String) = StickerPackData(id, "Pack $id", name, "https://cdn/$name.tgs", "tgs", insertedTime = id.toLong())
  private fun sticker(id: Int, pack: String) = StickerItem(id, "https://cdn/$id.webp", "🙂", "webp", pack)

  @Test
  fun reAddingKeepsRecentUseAndRemovingTakesTheStickersAlong() = runBlocking {
    stickers.insertPackWithStickers(pack(1, "cats"), listOf(sticker(10, "cats"), sticker(11, "cats")))
    stickers.insertPackWithStickers(pack(2, "dogs"), listOf(sticker(20, "dogs")))
    stickers.updateLastUsedTime(10, 500L)
    // Re-adds pack 1 with the same stickers after sticker 10 was used at 500.
    stickers.insertPackWithStickers(pack(1, "cats"), listOf(sticker(10, "cats"), sticker(11, "cats")))

    val saved = stickers.getPacksWithStickers()
    assertEquals(listOf("cats", "dogs"), saved.map { it.pack.name })
    // Sticker 10 keeps its last-used time of 500 after the re-add, and sticker 11 stays at 0.
    assertEquals(listOf(500L, 0L), saved[0].stickers.map { it.lastUsedTime })

    stickers.deleteStickerPackWithStickers(1)
    // Only pack 2 and its sticker 20 remain.
    assertEquals(listOf("dogs" to listOf(20)), stickers.getPacksWithStickers().map { it.pack.name to it.stickers.map { s -> s.id } })
  }
}
