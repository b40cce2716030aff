package org.elvefen.payment.v2.domain

import kotlinx.coroutines.flow.MutableStateFlow
import org.elvefen.payment.v2.data.PaymentGatewayResult
import org.elvefen.payment.v2.data.SelfPaymentGateway
import org.elvefen.payment.v2.data.SelfPaymentPhase
import org.elvefen.payment.v2.data.SelfPaymentRecord

class DefaultSelfPaymentSession(private val backend: SelfPaymentGateway, internal val nowMillis: () -> Long) : SelfPaymentSession {
    private val mutableState: MutableStateFlow<SelfPaymentState>

    private suspend fun confirmTmcell(record: SelfPaymentRecord) {
        if (!isCurrentAccount(record)) {
            setRecoverable(record.localId, PaymentFailureReason.ACCOUNT_CHANGED)
            return
        }

        val transactionId = record.transactionId
        if (transactionId == null) {
            setRecoverable(record.localId, PaymentFailureReason.INVALID_RESPONSE)
            return
        }

        val otpCode = record.pendingOtpCode
        // A missing OTP and one that fails the pattern are treated alike, and neither is sent.
        if (otpCode == null || !OTP_PATTERN.matches(otpCode)) {
            setRecoverable(record.localId, PaymentFailureReason.INVALID_RESPONSE)
            return
        }

        val next = record.copy(
            phase = SelfPaymentPhase.CONFIRMING,
            failureReason = null,
            updatedAtMillis = nowMillis(),
        )
        // The CONFIRMING phase must be saved before the gateway is called; if saving fails, the
        // OTP is never sent.
        if (!save(next)) return
        mutableState.value = SelfPaymentState.Pending(record.localId, next.phase == SelfPaymentPhase.PAID_AWAITING_FULFILLMENT)

        val result = backend.confirmTmcell(
            transactionId = transactionId,
            otpCode = otpCode,
            product = record.product,
        )
        // This passes the saved copy, not the input record, so result handling starts from the
        // CONFIRMING phase.
        handleGatewayResult(next, result, RetryOperation.CONFIRM)
    }

    private suspend fun pollStatus(record: SelfPaymentRecord) {
        if (!isCurrentAccount(record)) {
            setRecoverable(record.localId, PaymentFailureReason.ACCOUNT_CHANGED)
            return
        }

        val next = record.copy(
            phase = when (record.phase) {
                SelfPaymentPhase.BLOCKING_PURCHASE_STATUS -> SelfPaymentPhase.BLOCKING_PURCHASE_STATUS
                SelfPaymentPhase.PAID_AWAITING_FULFILLMENT -> SelfPaymentPhase.PAID_AWAITING_FULFILLMENT
                SelfPaymentPhase.OTP_REQUIRED -> SelfPaymentPhase.OTP_REQUIRED
                else -> SelfPaymentPhase.POLLING_STATUS
            },
            failureReason = null,
            updatedAtMillis = nowMillis(),
        )
        if (!save(next)) return
        mutableState.value = SelfPaymentState.Pending(record.localId, next.phase == SelfPaymentPhase.PAID_AWAITING_FULFILLMENT)
        val result: PaymentGatewayResult<BackendPaymentResult>
        val operation: RetryOperation
        // Blocking ids win only when the record is in BLOCKING_PURCHASE_STATUS. Otherwise the
        // record's own order id comes before its transaction id, and blocking ids are the last
        // fallback.
        when {
            record.phase == SelfPaymentPhase.BLOCKING_PURCHASE_STATUS && record.blockingOrderId != null -> {
                result = backend.statusByOrder(record.blockingOrderId, record.provider, record.product)
                operation = RetryOperation.BLOCKING_STATUS
            }
            record.phase == SelfPaymentPhase.BLOCKING_PURCHASE_STATUS && record.blockingTransactionId != null -> {
                result = backend.statusByTransaction(record.blockingTransactionId, record.provider, record.product)
                operation = RetryOperation.BLOCKING_STATUS
            }
            record.orderId != null -> {
                result = backend.statusByOrder(record.orderId, record.provider, record.product)
                operation = RetryOperation.STATUS
            }
            record.transactionId != null -> {
                result = backend.statusByTransaction(record.transactionId, record.provider, record.product)
                operation = RetryOperation.STATUS
            }
            record.blockingOrderId != null -> {
                result = backend.statusByOrder(record.blockingOrderId, record.provider, record.product)
                operation = RetryOperation.BLOCKING_STATUS
            }
            record.blockingTransactionId != null -> {
                result = backend.statusByTransaction(record.blockingTransactionId, record.provider, record.product)
                operation = RetryOperation.BLOCKING_STATUS
            }
            else -> {
                // This runs after the polling phase was already saved, so the record is left
                // recoverable instead.
                setRecoverable(record.localId, PaymentFailureReason.INVALID_RESPONSE)
                return
            }
        }
        handleGatewayResult(next, result, operation)
    }

    private suspend fun handleGatewayResult(
        record: SelfPaymentRecord,
        result: PaymentGatewayResult<BackendPaymentResult>,
        operation: RetryOperation,
    ) {
        // The account is checked again here because it may have changed while the gateway call was
        // suspended.
        if (!isCurrentAccount(record)) {
            setRecoverable(record.localId, PaymentFailureReason.ACCOUNT_CHANGED)
            return
        }
        when (result) {
            is PaymentGatewayResult.Failure -> handleGatewayFailure(record, result, operation)
            is PaymentGatewayResult.Success -> handleBackendResult(record, result.value, operation)
        }
    }

    /**
     * Tells the handlers which gateway call produced the result.
     */
    enum class RetryOperation {
        CREATE,
        CONFIRM,
        RESEND,
        STATUS,
        BLOCKING_STATUS,
    }

    private companion object {
        val OTP_PATTERN: Regex
    }
}
