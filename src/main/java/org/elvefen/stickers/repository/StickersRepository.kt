/*
 * Declares the two suspend calls for fetching stickers: all categories with their stickers, and
 * one category's stickers a page at a time.
 */
package org.elvefen.stickers.repository

import org.elvefen.request.models.SocialResponse
import org.elvefen.request.models.Sticker
import org.elvefen.request.models.StickersWithCategory

interface StickersRepository {
    suspend fun getStickersWithCategory(): SocialResponse<ArrayList<StickersWithCategory>>
    suspend fun getStickersByCategory(id : Int , page : Int , limit : Int) : SocialResponse<ArrayList<Sticker>>
}
