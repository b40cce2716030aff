/*
 * A contract for fetching the offers of one subscription kind from one payment provider.
 */
package org.elvefen.payment.v2.catalog

import org.elvefen.payment.v2.domain.PaymentProvider

interface SubscriptionCatalogGateway {
    suspend fun getOffers(
        kind: SubscriptionKind,
        provider: PaymentProvider,
    ): SubscriptionCatalogResult
}
