/*
 * A fallback catalog that has no subscription offers for any kind and returns an empty list.
 */
package org.elvefen.payment.v2.ui

import org.elvefen.payment.v2.catalog.GooglePlayFallbackCatalog
import org.elvefen.payment.v2.catalog.GooglePlayFallbackOffer
import org.elvefen.payment.v2.catalog.SubscriptionKind

internal object EmptyGooglePlayFallbackCatalog : GooglePlayFallbackCatalog {
    override suspend fun subscriptions(kind: SubscriptionKind): List<GooglePlayFallbackOffer> = emptyList()
}
