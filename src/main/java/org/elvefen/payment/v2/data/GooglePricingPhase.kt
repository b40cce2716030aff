/*
 * Immutable value holding a formatted price, a billing period and two integer fields.
 */
package org.elvefen.payment.v2.data

data class GooglePricingPhase(
    val formattedPrice: String,
    val billingPeriod: String,
    val recurrenceMode: Int,
    val billingCycleCount: Int,
)
