/*
 * Bundles a checkout's inputs. The payer id must be 1 to 128 characters, with no whitespace,
 * control or format characters.
 */
package org.elvefen.payment.v2.domain

data class SelfPaymentDraft(
    val product: PaymentProduct,
    val provider: PaymentProvider,
    val source: PaymentSource,
    val payerAccountId: String,
) {
    init {
        require(payerAccountId.isValidOpaqueValue(128)) { "Invalid payer account id" }
    }
}
