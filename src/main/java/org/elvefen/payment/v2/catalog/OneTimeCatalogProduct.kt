package org.elvefen.payment.v2.catalog

/** A one-time catalog product and the store price tier it is sold at. */
data class OneTimeCatalogProduct(
    val ownerProductId: String,
    val storePriceTierId: String,
)
