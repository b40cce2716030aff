/*
 * Backend calls for gift payments: create an intent, query it, confirm it through Google Play or
 * an OTP, and resend the OTP.
 */
package org.elvefen.payment.v2.gift

import org.elvefen.payment.v2.data.PaymentGatewayResult
import org.elvefen.payment.v2.domain.BackendPaymentResult

interface GiftPaymentGateway {
    /**
     * The same idempotency key on a repeated create lets the backend treat it as one request.
     */
    suspend fun create(draft: GiftPaymentDraft, idempotencyKey: String): PaymentGatewayResult<GiftBackendResult>
    suspend fun status(intentId: String, draft: GiftPaymentDraft): PaymentGatewayResult<GiftBackendResult>
    suspend fun confirmGooglePlay(intentId: String, purchaseToken: String, draft: GiftPaymentDraft): PaymentGatewayResult<GiftBackendResult>
    suspend fun confirmTmcell(intentId: String, otpCode: String, draft: GiftPaymentDraft): PaymentGatewayResult<GiftBackendResult>
    /**
     * Keyed by transaction id alone and typed with the generic payment result, not the gift
     * result.
     */
    suspend fun resendTmcell(transactionId: String, idempotencyKey: String): PaymentGatewayResult<BackendPaymentResult>
}
