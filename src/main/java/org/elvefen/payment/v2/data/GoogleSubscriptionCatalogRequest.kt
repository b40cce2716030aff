/*
 * Pairs an owner product id with a provider product id, and the base plan id may be null.
 */
package org.elvefen.payment.v2.data

data class GoogleSubscriptionCatalogRequest(
    val ownerProductId: String,
    val providerProductId: String,
    val basePlanId: String?,
)
