package org.elvefen.payment.v2.catalog

/**
 * Resolves store prices for the given one-time catalog products.
 */
interface OneTimeCatalogPriceResolver {
    /**
     * Looks up store prices for the given products, keyed by owner product id when available.
     */
    suspend fun resolve(products: List<OneTimeCatalogProduct>): OneTimeCatalogPrices
}
