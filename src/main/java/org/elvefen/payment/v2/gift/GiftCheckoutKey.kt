/*
 * Checkout identity of a gift purchase, built from the draft's fields other than its source, with
 * data-class equality so equal checkouts compare equal.
 */
package org.elvefen.payment.v2.gift

import org.elvefen.payment.v2.domain.PaymentProvider

data class GiftCheckoutKey(
    val product: GiftProduct,
    val receiverUserId: Long,
    val message: String,
    val visibility: GiftSenderVisibility,
    val styleId: String?,
    val provider: PaymentProvider,
    val payerAccountId: String
) {
    /**
     * Overrides the generated string so receiver, message and payer account stay out of logs.
     */
    override fun toString(): String = "GiftCheckoutKey(<redacted>)"
}
