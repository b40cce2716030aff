/*
 * Declares the suspending backend calls for a self payment: creating one, querying its status by
 * order or transaction id, and provider-specific confirm and resend steps. Every call also takes
 * the PaymentProduct and returns a BackendPaymentResult wrapped in PaymentGatewayResult.
 */
package org.elvefen.payment.v2.data

import org.elvefen.payment.v2.domain.BackendPaymentResult
import org.elvefen.payment.v2.domain.PaymentProduct
import org.elvefen.payment.v2.domain.PaymentProvider

interface SelfPaymentGateway {
    suspend fun statusByOrder(
        orderId: String,
        provider: PaymentProvider,
        product: PaymentProduct,
    ): PaymentGatewayResult<BackendPaymentResult>

    suspend fun statusByTransaction(
        transactionId: String,
        provider: PaymentProvider,
        product: PaymentProduct,
    ): PaymentGatewayResult<BackendPaymentResult>

    suspend fun create(command: CreateSelfPaymentCommand): PaymentGatewayResult<BackendPaymentResult>

    /**
     * Google Play confirmation keys on the order id plus the store's purchase token, whereas both
     * Tmcell calls key on a transaction id.
     */
    suspend fun confirmGooglePlay(
        orderId: String,
        purchaseToken: String,
        product: PaymentProduct,
    ): PaymentGatewayResult<BackendPaymentResult>

    suspend fun confirmTmcell(
        transactionId: String,
        otpCode: String,
        product: PaymentProduct,
    ): PaymentGatewayResult<BackendPaymentResult>

    /**
     * Of these calls, only resend takes an idempotencyKey.
     */
    suspend fun resendTmcell(
        transactionId: String,
        idempotencyKey: String,
        product: PaymentProduct,
    ): PaymentGatewayResult<BackendPaymentResult>
}
