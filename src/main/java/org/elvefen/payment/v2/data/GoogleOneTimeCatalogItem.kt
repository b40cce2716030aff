/*
 * Pairs an owner product id with its display-ready formatted price.
 */
package org.elvefen.payment.v2.data

data class GoogleOneTimeCatalogItem(
    val ownerProductId: String,
    val formattedPrice: String,
)
