/*
 * Pairs an owner product id with its provider product id.
 */
package org.elvefen.payment.v2.data

data class GoogleOneTimeCatalogRequest(
    val ownerProductId: String,
    val providerProductId: String,
)
