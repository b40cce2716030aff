/*
 * Wraps the SocialV2Api sticker endpoints, mirrors chosen packs into the local sticker database,
 * and swaps server prices for store prices on paid packs. Each network call goes through
 * executeAndWrap, and an ApiResult.Error is rethrown as its own exception. Store, popular, by-name
 * and by-id results then pass through withStorePrices or withStorePrice, which ask the
 * OneTimeCatalogPriceResolver for prices. Outside Google Play the responses are returned
 * unchanged. On Google Play a paid pack must get a price, or it is dropped from lists and a
 * single-pack lookup throws.
 */
package org.elvefen.sticker_store.repository

import java.io.IOException
import okhttp3.OkHttpClient
import org.elvefen.data.local.database.StickerDatabaseV2
import org.elvefen.payment.v2.catalog.OneTimeCatalogPriceResolver
import org.elvefen.payment.v2.catalog.OneTimeCatalogPrices
import org.elvefen.payment.v2.catalog.OneTimeCatalogProduct
import org.elvefen.request.ApiResult
import org.elvefen.request.executeAndWrap
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.models.BannerResponse
import org.elvefen.request.models.RequestStickerTypeBody
import org.elvefen.request.models.StickerByNameResponse
import org.elvefen.request.models.StickerItem
import org.elvefen.request.models.StickerPack
import org.elvefen.request.models.StickerPackWithStickers
import org.elvefen.request.models.StickerPrice
import org.elvefen.request.models.StickerResponse
import org.elvefen.sticker_store.StickerMapper
import org.thoughtcrime.securesms.database.SignalDatabase

class StickerRepositoryImpl(
    private val api: SocialV2Api,
    private val client: OkHttpClient,
    private val priceResolver: OneTimeCatalogPriceResolver
) : StickerRepository {

    /**
     * Fetched once when the repository is built. The delete, by-name, by-id and insert methods all
     * write through it.
     */
    private val stickerDb: StickerDatabaseV2 = SignalDatabase.sticker_db_v2()

    /**
     * Banners, my stickers, add and delete return the server data as is, with no price lookup.
     */
    override suspend fun fetchStickerBanners(): BannerResponse? =
        when (val result = api.fetchStickerBanners().executeAndWrap()) {
            is ApiResult.Error -> throw result.e
            is ApiResult.Success -> result.data
        }

    override suspend fun fetchMyStickers(cursor: String?): StickerResponse? =
        when (val result = api.fetchMyStickers(cursor = cursor).executeAndWrap()) {
            is ApiResult.Error -> throw result.e
            is ApiResult.Success -> result.data
        }

    /**
     * The body's fields are passed to the API one by one, in the order listed here.
     */
    override suspend fun fetchStickersByType(params: RequestStickerTypeBody): StickerResponse? =
        when (val result = api.fetchStickersByType(
            params.limit,
            params.cursor,
            params.packType,
            params.searchInput
        ).executeAndWrap()) {
            is ApiResult.Error -> throw result.e
            is ApiResult.Success -> withStorePrices(result.data)
        }

    override suspend fun fetchPopularStickers(limit: Int, cursor: String?): StickerResponse? =
        when (val result = api.fetchPopularStickers(limit, cursor).executeAndWrap()) {
            is ApiResult.Error -> throw result.e
            is ApiResult.Success -> withStorePrices(result.data)
        }

    override suspend fun addStickerPack(packId: Int): Boolean? =
        when (val result = api.addStickerPack(packId).executeAndWrap()) {
            is ApiResult.Error -> throw result.e
            is ApiResult.Success -> result.data
        }

    /**
     * The local pack and its stickers are removed only after the server call succeeds. On an error
     * the throw skips this step, so the local rows stay.
     */
    override suspend fun deleteStickerPack(packId: Int): Boolean? =
        when (val result = api.deleteStickerPack(packId).executeAndWrap()) {
            is ApiResult.Error -> throw result.e
            is ApiResult.Success -> {
                stickerDb.deleteStickerPackWithStickers(packId)
                result.data
            }
        }

    override suspend fun getStickerByName(packName: String, saveLocal: Boolean): StickerByNameResponse? {
        val success = when (val result = api.getStickerPackByName(packName).executeAndWrap()) {
            is ApiResult.Error -> throw result.e
            is ApiResult.Success -> result
        }

        val mapper = StickerMapper()
        if (saveLocal) {
            val convertedPack = mapper.stickerPackToStickerPackData(success.data?.pack)
            // Stickers are keyed by the converted pack's name, and failed conversions are removed.
            // If none remain, nothing is written, so a pack is never stored without stickers.
            val convertedStickers = mapper.stickersToStickerItems(success.data?.pack?.stickers, convertedPack.name).filterNotNull()
            if (convertedStickers.isNotEmpty()) {
                stickerDb.insertPackWithStickers(convertedPack, convertedStickers)
            }
        }
        // Pricing runs after the local save. If the price lookup throws, the pack is already
        // stored.
        return withStorePrice(success.data)
    }

    /**
     * Same flow as getStickerByName, but it looks the pack up by numeric id.
     */
    override suspend fun getStickerById(packId: Int, saveLocal: Boolean): StickerByNameResponse? {
        val success = when (val result = api.getStickerPackById(packId).executeAndWrap()) {
            is ApiResult.Error -> throw result.e
            is ApiResult.Success -> result
        }

        val mapper = StickerMapper()
        if (saveLocal) {
            val convertedPack = mapper.stickerPackToStickerPackData(success.data?.pack)
            val convertedStickers = mapper.stickersToStickerItems(success.data?.pack?.stickers, convertedPack.name).filterNotNull()
            if (convertedStickers.isNotEmpty()) {
                stickerDb.insertPackWithStickers(convertedPack, convertedStickers)
            }
        }
        return withStorePrice(success.data)
    }

    override suspend fun getLocalPacksWithStickers(): List<StickerPackWithStickers> =
        stickerDb.getPacksWithStickers()

    override suspend fun insertStickersToDb(
        pack: StickerPack,
        stickers: List<StickerItem>
    ) {
        try {
            val mapper = StickerMapper()
            val convertedPack = mapper.stickerPackToStickerPackData(pack)
            val convertedStickers =
                mapper.stickersToStickerItems(stickers, convertedPack.name).filterNotNull()
            if (convertedStickers.isNotEmpty()) {
                stickerDb.insertPackWithStickers(convertedPack, convertedStickers)
            }
        } catch (e: Exception) {
            // Insert failures are ignored.
        }
    }

    /**
     * A null response stays null. A response with null packs is treated as having no packs.
     */
    private suspend fun withStorePrices(storeResponse: StickerResponse?): StickerResponse? {
        if (storeResponse == null) {
            return null
        }

        val packs = storeResponse.packs.orEmpty()
        val products = packs.mapNotNull { pack ->
            val tier = pack.storePriceTierId?.takeIf { it.isNotBlank() }
            // Only paid packs with a non-blank tier become products. For example, pack 7 of type
            // "PAID" with tier "t1" gives product ("7", "t1"). A "free" pack, or a paid pack with
            // a blank or null tier, gives nothing.
            if (pack.packType.equals("paid", ignoreCase = true) && tier != null) {
                OneTimeCatalogProduct(
                    pack.id.toString(),
                    tier
                )
            } else {
                null
            }
        }

        // The resolver is called even when the product list is empty. NotGooglePlay keeps every
        // pack with its server price, while Unavailable fails the whole page with an IOException.
        return when (val prices = priceResolver.resolve(products)) {
            OneTimeCatalogPrices.NotGooglePlay -> storeResponse
            OneTimeCatalogPrices.Unavailable -> throw IOException("Google Play sticker prices unavailable")
            is OneTimeCatalogPrices.Available -> {
                // Paid packs without a resolved store price are dropped.
                val pricedPacks = packs.mapNotNull { pack ->
                    if (!pack.packType.equals("paid", ignoreCase = true)) {
                        pack
                    } else {
                        // Prices are looked up by the pack id as a string. A paid pack with no
                        // tier was never requested, so it has no entry and is dropped here.
                        val productPrice = prices.byOwnerProductId[pack.id.toString()]
                            ?: return@mapNotNull null
                        pack.copy(
                            price = (pack.price ?: StickerPrice(null, null)).copy(formattedPrice = productPrice)
                        )
                    }
                }
                storeResponse.copy(packs = pricedPacks)
            }
        }
    }

    /**
     * Single-pack version of withStorePrices. A paid pack that cannot be priced on Google Play
     * causes an exception instead of being dropped. A null pack or a non-paid pack is returned
     * untouched.
     */
    private suspend fun withStorePrice(storeResponse: StickerByNameResponse?): StickerByNameResponse? {
        if (storeResponse == null) {
            return null
        }

        val pack = storeResponse.pack ?: return storeResponse
        if (!pack.packType.equals("paid", ignoreCase = true)) {
            return storeResponse
        }

        val storePriceTierId = pack.storePriceTierId
        if (storePriceTierId == null) {
            // The empty request only finds out whether this is a Google Play build. Only
            // NotGooglePlay lets the tierless pack through. Unlike the list version, a blank but
            // non-null tier is still sent to the resolver.
            return when (priceResolver.resolve(emptyList())) {
                OneTimeCatalogPrices.NotGooglePlay -> storeResponse
                else -> throw IOException("Google Play sticker tier unavailable")
            }
        }

        return when (
            val prices = priceResolver.resolve(
                listOf(
                    OneTimeCatalogProduct(
                        pack.id.toString(),
                        storePriceTierId
                    )
                )
            )
        ) {
            OneTimeCatalogPrices.NotGooglePlay -> storeResponse
            OneTimeCatalogPrices.Unavailable -> throw IOException("Google Play sticker price unavailable")
            is OneTimeCatalogPrices.Available -> {
                // When the resolver is available but returns no price for this pack id, the lookup
                // fails with an IOException.
                val productPrice = prices.byOwnerProductId[pack.id.toString()]
                    ?: throw IOException("Google Play sticker product unavailable")
                storeResponse.copy(
                    pack = pack.copy(
                        price = (pack.price ?: StickerPrice(null, null)).copy(formattedPrice = productPrice)
                    )
                )
            }
        }
    }
}
