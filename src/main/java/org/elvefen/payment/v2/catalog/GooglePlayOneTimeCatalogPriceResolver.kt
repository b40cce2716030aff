/*
 * Resolves display prices for one-time products through Google Play, keyed by ownerProductId. It
 * checks the current identity and the provider policy for the user's phone first. It then removes
 * duplicate products, rejects conflicting tiers and sends one load request per distinct product.
 */
package org.elvefen.payment.v2.catalog

import org.elvefen.payment.v2.data.GoogleOneTimeCatalogRequest
import org.elvefen.payment.v2.data.GoogleOneTimeCatalogResult
import org.elvefen.payment.v2.data.PaymentIdentityProvider
import org.elvefen.payment.v2.data.SelfGooglePlayBillingGateway
import org.elvefen.payment.v2.domain.PaymentProvider
import org.elvefen.payment.v2.domain.PaymentProviderPolicy

/**
 * Цены разовых товаров из Google Play.
 *
 * Без текущего пользователя, при разных store-tier внутри одного товара или при ошибке
 * загрузки цены недоступны; пользователю не из Google Play возвращается NotGooglePlay.
 */
internal class GooglePlayOneTimeCatalogPriceResolver(
    private val identityProvider: PaymentIdentityProvider,
    private val providerPolicy: PaymentProviderPolicy,
    private val googlePlay: SelfGooglePlayBillingGateway,
) : OneTimeCatalogPriceResolver {
    override suspend fun resolve(products: List<OneTimeCatalogProduct>): OneTimeCatalogPrices =
        run {
            val identity = identityProvider.current()
                ?: return@run OneTimeCatalogPrices.Unavailable
            if (providerPolicy.providerFor(identity.phoneE164) != PaymentProvider.GOOGLE_PLAY) {
                return@run OneTimeCatalogPrices.NotGooglePlay
            }
            // An empty list returns an empty Available map without calling Google Play, but only
            // after the identity and provider checks pass.
            if (products.isEmpty()) {
                return@run OneTimeCatalogPrices.Available(emptyMap())
            }
            // Identical entries collapse here, so one product listed twice with the same tier is
            // requested once.
            val distinctProducts = products.distinct()
            // For example, owner "a" listed with tiers t1 and t2 makes every price Unavailable.
            val duplicateInconsistentTier = distinctProducts
                .groupBy { it.ownerProductId }
                .values
                .any { products -> products.map { it.storePriceTierId }.distinct().size > 1 }
            if (duplicateInconsistentTier) {
                return@run OneTimeCatalogPrices.Unavailable
            }
            // The store price tier is sent as the provider product id.
            val storeRequests = distinctProducts.map {
                GoogleOneTimeCatalogRequest(
                    ownerProductId = it.ownerProductId,
                    providerProductId = it.storePriceTierId,
                )
            }
            // Products missing from the loaded items are simply absent from the map. When items
            // repeat an owner id, associate keeps the last price.
            when (val result = googlePlay.loadOneTimeCatalog(storeRequests)) {
                is GoogleOneTimeCatalogResult.Failure -> OneTimeCatalogPrices.Unavailable
                is GoogleOneTimeCatalogResult.Success -> OneTimeCatalogPrices.Available(
                    result.items.associate { it.ownerProductId to it.formattedPrice },
                )
            }
        }
}
