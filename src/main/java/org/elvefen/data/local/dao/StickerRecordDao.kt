/*
 * Stores sticker packs and their stickers and answers the sticker picker's queries. A pack and its
 * items are written in one transaction. Pack-with-stickers reads are also transactions, so the
 * pack row and its sticker rows come from one snapshot. Emoji and recent lookups split stickers by
 * isWebp, hide premium stickers from non-premium users, and sort by lastUsedTime, which
 * updateLastUsedTime sets while flagging the sticker as recent.
 */
package org.elvefen.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import org.elvefen.request.models.StickerItem
import org.elvefen.request.models.StickerPackData
import org.elvefen.request.models.StickerPackWithStickers

@Dao
abstract class StickerRecordDao {
    @Insert
    abstract suspend fun insertStickerPack(sticker: StickerPackData)

    /**
     * If inserting the items fails, the pack insert rolls back too. The items are stored as given,
     * so their packId must already point at this pack.
     */
    @Transaction
    open suspend fun insertStickerPackWithItems(pack: StickerPackData, items: List<StickerItem>) {
        insertStickerPack(pack)
        insertStickerItems(items)
    }

    @Insert
    abstract suspend fun insertStickerItems(items: List<StickerItem>)

    @Transaction
    @Query("SELECT * FROM StickerPacks")
    abstract suspend fun getAllStickerPacksWithStickers(): List<StickerPackWithStickers>

    /**
     * Room binds the Boolean as 0 or 1, so a non-premium user gets IN (0, 0), which matches free
     * stickers only, and a premium user gets IN (0, 1). The emoji may appear anywhere in the
     * emojis text. Because this is not a suspend function, it must run off the main thread unless
     * the database allows main-thread queries.
     */
    @Query("SELECT * FROM sticker WHERE emojis LIKE '%' || :emoji || '%' AND isPremium IN (0, :isPremiumUser) AND isWebp is 0 ORDER BY lastUsedTime DESC")
    abstract fun getStickersByEmoji(emoji: String,isPremiumUser:Boolean): List<StickerItem>

    @Query("SELECT * FROM sticker WHERE emojis LIKE '%' || :emoji || '%' AND isPremium IN (0, :isPremiumUser) AND isWebp is 1 ORDER BY lastUsedTime DESC")
    abstract fun getWebpStickersByEmoji(emoji: String,isPremiumUser:Boolean): List<StickerItem>

    /**
     * Takes stickers from every pack whose webpPackName matches and returns them in order_index
     * order.
     */
    @Query("SELECT * FROM sticker WHERE packId IN (select id from StickerPacks WHERE webpPackName = :packName) ORDER BY order_index")
    abstract fun getStickerByPackName(packName: String): List<StickerItem>

    /**
     * A sticker counts as recent only after updateLastUsedTime has flagged it. The list holds at
     * most recentCount stickers, newest use first.
     */
    @Query("SELECT * FROM sticker WHERE isRecent != 0 AND isPremium IN (0, :isPremiumUser) AND isWebp is 0 ORDER BY lastUsedTime DESC LIMIT :recentCount")
    abstract fun getRecentStickers(
        recentCount: Int,
        isPremiumUser: Boolean
    ): List<StickerItem>

    @Query("SELECT * FROM sticker WHERE isRecent != 0 AND isPremium IN (0, :isPremiumUser) AND isWebp is 1 ORDER BY lastUsedTime DESC LIMIT :recentCount")
    abstract fun getWebpRecentStickers(
        recentCount: Int,
        isPremiumUser: Boolean
    ): List<StickerItem>

    @Query("SELECT * FROM StickerPacks")
    abstract suspend fun getStickers():List<StickerPackData>

    @Query("DELETE FROM StickerPacks WHERE id = :id")
    abstract suspend fun deleteStickerPack(id: Int)

    @Query("SELECT * FROM StickerPacks WHERE id = :id")
    abstract suspend fun getStickerPackById(id: Int): StickerPackData?

    @Transaction
    @Query("SELECT * FROM StickerPacks WHERE id = :id")
    abstract suspend fun getStickerPackWithStickersById(id: Int): StickerPackWithStickers?

    @Query("UPDATE sticker SET lastUsedTime = :lastUsedTime, isRecent = 1 WHERE id = :stickerId")
    abstract fun updateLastUsedTime(stickerId: Int, lastUsedTime: Long)

    @Query("SELECT * FROM StickerPacks WHERE isInstalled = '1'")
    abstract fun getInstalledStickerPacks(): List<StickerPackData>

    @Query("SELECT * FROM StickerPacks WHERE isInstalled = '1' AND isWebP = '1'")
    abstract fun getInstalledWebpStickerPacks(): List<StickerPackData>

    @Query("SELECT * FROM sticker WHERE id = :id")
    abstract suspend fun getStickerItemById(id: Int): StickerItem

    /**
     * Sorts by order_index alone across all packs, so stickers from different packs that share an
     * index end up mixed together.
     */
    @Query("SELECT * FROM sticker ORDER BY order_index ASC")
    abstract suspend fun getAllStickers(): List<StickerItem>
}
