/*
 * Declares suspend operations for sticker packs: adding and deleting a pack by id, fetching
 * banners and cursor-paged sticker lists, reading packs together with their stickers, looking up a
 * pack by name or id, and inserting a pack's stickers.
 */
package org.elvefen.sticker_store.repository

import org.elvefen.request.models.BannerResponse
import org.elvefen.request.models.RequestStickerTypeBody
import org.elvefen.request.models.StickerByNameResponse
import org.elvefen.request.models.StickerItem
import org.elvefen.request.models.StickerPack
import org.elvefen.request.models.StickerPackWithStickers
import org.elvefen.request.models.StickerResponse

interface StickerRepository {
    /**
     * Every call except getLocalPacksWithStickers and insertStickersToDb returns a nullable
     * result, so callers must handle null.
     */
    suspend fun addStickerPack(packId: Int): Boolean?
    suspend fun deleteStickerPack(packId: Int): Boolean?

    suspend fun fetchStickerBanners(): BannerResponse?
    suspend fun fetchMyStickers(cursor: String?): StickerResponse?
    suspend fun fetchPopularStickers(limit: Int, cursor: String?): StickerResponse?
    suspend fun fetchStickersByType(params: RequestStickerTypeBody): StickerResponse?
    suspend fun getLocalPacksWithStickers(): List<StickerPackWithStickers>
    suspend fun getStickerByName(
        packName: String,
        saveLocal: Boolean
    ): StickerByNameResponse?

    suspend fun getStickerById(packId: Int, saveLocal: Boolean): StickerByNameResponse?
    suspend fun insertStickersToDb(pack: StickerPack, stickers: List<StickerItem>)
}
