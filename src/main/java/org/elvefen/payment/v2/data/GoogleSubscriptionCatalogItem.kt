/*
 * Groups a title, a description and an ordered list of pricing phases under an owner product id.
 */
package org.elvefen.payment.v2.data

data class GoogleSubscriptionCatalogItem(
    val ownerProductId: String,
    val title: String,
    val description: String,
    val pricingPhases: List<GooglePricingPhase>,
)
