/*
 * Bundles the product, provider, source and idempotency key that together describe one
 * self-payment to create.
 */
package org.elvefen.payment.v2.data

import org.elvefen.payment.v2.domain.PaymentProduct
import org.elvefen.payment.v2.domain.PaymentProvider
import org.elvefen.payment.v2.domain.PaymentSource

data class CreateSelfPaymentCommand(
    val product: PaymentProduct,
    val provider: PaymentProvider,
    val source: PaymentSource,
    val idempotencyKey: String,
)
