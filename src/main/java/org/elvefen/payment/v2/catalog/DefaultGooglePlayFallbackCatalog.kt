/*
 * Builds Google Play subscription offers for one kind by joining the server catalog's offers with
 * the items Google Play loads for them. Server offers become load requests, and the loaded items
 * supply each offer's title and pricing phases. A failed result, an empty request list or a
 * repeated ownerProductId on either side ends in an empty list rather than an error.
 */
package org.elvefen.payment.v2.catalog

import org.elvefen.payment.v2.data.GoogleSubscriptionCatalogRequest
import org.elvefen.payment.v2.data.GoogleSubscriptionCatalogResult
import org.elvefen.payment.v2.data.SelfGooglePlayBillingGateway
import org.elvefen.payment.v2.domain.PaymentProduct
import org.elvefen.payment.v2.domain.PaymentProvider

internal class DefaultGooglePlayFallbackCatalog(
    private val catalog: SubscriptionCatalogGateway,
    private val googlePlay: SelfGooglePlayBillingGateway,
) : GooglePlayFallbackCatalog {
    override suspend fun subscriptions(
        kind: SubscriptionKind,
    ): List<GooglePlayFallbackOffer> {
        // Any result other than Success from the server catalog yields no offers.
        val offers = (catalog.getOffers(kind, PaymentProvider.GOOGLE_PLAY) as? SubscriptionCatalogResult.Success)
            ?.offers
            ?: return emptyList()
        // Offers are checked again for provider and kind, and those without a providerProductId
        // are dropped. Two requests sharing one ownerProductId empty the whole result.
        val requests = offers
            .filter { it.provider == PaymentProvider.GOOGLE_PLAY && it.subscriptionKind == kind }
            .mapNotNull { offer ->
                GoogleSubscriptionCatalogRequest(
                    ownerProductId = offer.ownerProductId,
                    providerProductId = offer.providerProductId ?: return@mapNotNull null,
                    basePlanId = offer.basePlanId,
                )
            }
            .takeIf { items -> items.isNotEmpty() }
            ?.takeIf { items -> items.map { it.ownerProductId }.distinct().size == items.size }
            ?: return emptyList()
        // Duplicate owner ids among the loaded items also give an empty list, so each product maps
        // to at most one item.
        val items = (googlePlay.loadSubscriptionCatalog(requests) as? GoogleSubscriptionCatalogResult.Success)
            ?.items
            ?.takeIf { loaded -> loaded.map { it.ownerProductId }.distinct().size == loaded.size }
            ?: return emptyList()
        val requestedIdentifiers = requests.map { it.ownerProductId }.toSet()
        return items
            .filter {
                // Items that were not requested, or that have no phases or a blank price in any
                // phase, are dropped. Two phases give terms like "p1 / b1 → p2 / b2".
                it.ownerProductId in requestedIdentifiers &&
                    it.pricingPhases.isNotEmpty() &&
                    it.pricingPhases.all { phase -> phase.formattedPrice.isNotBlank() }
            }
            .map { item ->
                GooglePlayFallbackOffer(
                    product = PaymentProduct.subscription(item.ownerProductId),
                    title = item.title,
                    terms = item.pricingPhases.joinToString(" → ") {
                        "${it.formattedPrice} / ${it.billingPeriod}"
                    },
                )
            }
    }
}
