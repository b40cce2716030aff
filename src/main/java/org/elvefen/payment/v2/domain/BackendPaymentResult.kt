/*
 * Holds a backend payment outcome; every field except kind and otpPolicy may be null, and product
 * defaults to null.
 */
package org.elvefen.payment.v2.domain

data class BackendPaymentResult(
    val kind: PaymentResultKind,
    val orderId: String?,
    val transactionId: String?,
    val blockingOrderId: String?,
    val blockingTransactionId: String?,
    val amount: PaymentMoney?,
    val otpPolicy: OtpPolicy,
    val googlePlayContext: GooglePlayContext?,
    val product: PaymentProduct? = null
)
