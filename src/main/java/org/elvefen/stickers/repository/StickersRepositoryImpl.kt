/*
 * Implements the sticker repository by passing each call straight to SocialApi and returning its
 * SocialResponse as is, with no caching, mapping or error handling of its own.
 */
package org.elvefen.stickers.repository

import org.elvefen.request.api.SocialApi
import org.elvefen.request.models.SocialResponse
import org.elvefen.request.models.Sticker
import org.elvefen.request.models.StickersWithCategory

class StickersRepositoryImpl(private val socialApi: SocialApi) : StickersRepository {

    override suspend fun getStickersWithCategory(): SocialResponse<ArrayList<StickersWithCategory>> {
        return socialApi.getStickersWithCategory()
    }

    override suspend fun getStickersByCategory(
        id: Int,
        page: Int,
        limit: Int
    ): SocialResponse<ArrayList<Sticker>> {
        return socialApi.getStickersByCategory(id , limit , page)
    }

}
