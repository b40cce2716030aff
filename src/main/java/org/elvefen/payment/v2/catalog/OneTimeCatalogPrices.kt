/*
 * The outcome of a price lookup is unavailable, not Google Play, or prices keyed by owner product
 * id.
 */
package org.elvefen.payment.v2.catalog

sealed interface OneTimeCatalogPrices {
    data object Unavailable : OneTimeCatalogPrices
    data object NotGooglePlay : OneTimeCatalogPrices
    data class Available(val byOwnerProductId: Map<String, String>) : OneTimeCatalogPrices
}
