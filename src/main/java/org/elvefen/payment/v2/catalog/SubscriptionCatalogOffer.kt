/*
 * Holds one subscription offer from the catalog, linking an owner product and its kind to a
 * payment provider.
 */
package org.elvefen.payment.v2.catalog

import org.elvefen.payment.v2.domain.PaymentProvider

/**
 * Only the first three fields are non-null, so callers must handle absent prices, period and text.
 */
data class SubscriptionCatalogOffer(
    val ownerProductId: String,
    val subscriptionKind: SubscriptionKind,
    val provider: PaymentProvider,
    val periodMonths: Int?,
    val price: CatalogMoney?,
    val listPrice: CatalogMoney?,
    val monthlyPrice: CatalogMoney?,
    val discountPercent: Int?,
    val title: String?,
    val description: String?,
    val iconUrl: String?,
    val providerProductId: String?,
    val basePlanId: String?,
)
