/*
 * Pairs a Long amount in minor units with a currency string.
 */
package org.elvefen.payment.v2.catalog

data class CatalogMoney(
    val amountMinor: Long,
    val currency: String,
)
