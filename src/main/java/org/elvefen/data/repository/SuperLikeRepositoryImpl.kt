/*
 * Implements SuperLikeRepository on top of SocialV2Api. Package and tariff lists are fetched and
 * then passed through withStorePrices, which uses the price resolver to attach store prices to
 * each pack. Donator and balance reads return the API response directly. Send and convert wrap the
 * call with executeAndWrap and rethrow the wrapped error, so callers get either the response body
 * or a thrown exception.
 */
package org.elvefen.data.repository

import java.io.IOException
import org.elvefen.domain.repository.SuperLikeRepository
import org.elvefen.payment.v2.catalog.OneTimeCatalogPriceResolver
import org.elvefen.payment.v2.catalog.OneTimeCatalogPrices
import org.elvefen.payment.v2.catalog.OneTimeCatalogProduct
import org.elvefen.request.ApiResult
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.executeAndWrap
import org.elvefen.request.models.SuperLikeBalanceResponse
import org.elvefen.request.models.SuperLikeConvertRequest
import org.elvefen.request.models.SuperLikeConvertResponse
import org.elvefen.request.models.SuperLikeDonatorListResponse
import org.elvefen.request.models.SuperLikeGetPackagesResponse
import org.elvefen.request.models.SuperLikeSendRequest
import org.elvefen.request.models.SuperLikeSendResponse

class SuperLikeRepositoryImpl(
    private val socialV2Api: SocialV2Api,
    private val priceResolver: OneTimeCatalogPriceResolver
) : SuperLikeRepository {

    override suspend fun getPackages(postId: Long): SuperLikeGetPackagesResponse =
        socialV2Api.getSuperLikePackages(postId).withStorePrices()

    override suspend fun getTariffs(): SuperLikeGetPackagesResponse =
        socialV2Api.getSuperLikeTariffs().withStorePrices()

    override suspend fun getDonators(postId: Long?): SuperLikeDonatorListResponse =
        socialV2Api.getSuperLikeDonators(postId)

    override suspend fun getBalance(): SuperLikeBalanceResponse =
        socialV2Api.getSuperLikeBalance()

    override suspend fun sendSuperLike(requestData: SuperLikeSendRequest): SuperLikeSendResponse {
        // executeAndWrap turns the call into an ApiResult. Success yields its data, and Error
        // rethrows the exception it carries, so failures reach callers as exceptions rather than
        // as a result type.
        return when (val result = socialV2Api.sendSuperLike(requestData).executeAndWrap()) {
            is ApiResult.Success -> result.data
            is ApiResult.Error -> throw result.e
        }
    }

    override suspend fun convertSuperLike(requestData: SuperLikeConvertRequest): SuperLikeConvertResponse {
        return when (val result = socialV2Api.convertSuperLike(requestData).executeAndWrap()) {
            is ApiResult.Success -> result.data
            is ApiResult.Error -> throw result.e
        }
    }

    // Replaces pack prices with store prices; packs without a resolved store price are dropped.
    private suspend fun SuperLikeGetPackagesResponse.withStorePrices(): SuperLikeGetPackagesResponse {
        // A pack whose storePriceTierId is null or blank yields no OneTimeCatalogProduct, so it
        // has no store product to resolve a price for.
        val products = packs.mapNotNull { pack ->
            val productId = pack.storePriceTierId?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            OneTimeCatalogProduct(pack.slug, productId)
        }
        // The resolver's answer picks the branch. NotGooglePlay keeps the response unchanged with
        // its server prices, Unavailable fails the whole call with an IOException, and Available
        // rebuilds the pack list.
        return when (val prices = priceResolver.resolve(products)) {
            OneTimeCatalogPrices.NotGooglePlay -> this
            OneTimeCatalogPrices.Unavailable -> throw IOException("Google Play SuperLike prices unavailable")
            is OneTimeCatalogPrices.Available -> copy(
                packs = packs.mapNotNull { pack ->
                    val price = prices.byOwnerProductId[pack.slug] ?: return@mapNotNull null
                    pack.copy(formattedStorePrice = price)
                }
            )
        }
    }
}
