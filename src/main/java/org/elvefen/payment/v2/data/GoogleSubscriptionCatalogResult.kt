/*
 * A result is either a Success carrying a list of catalog items or a Failure carrying a reason,
 * and because the interface is sealed a `when` over it can be exhaustive.
 */
package org.elvefen.payment.v2.data

sealed interface GoogleSubscriptionCatalogResult {
    data class Success(
        val items: List<GoogleSubscriptionCatalogItem>,
    ) : GoogleSubscriptionCatalogResult

    data class Failure(
        val reason: SelfGooglePlayFailure,
    ) : GoogleSubscriptionCatalogResult
}
