package org.elvefen.payment.v2.domain

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import org.elvefen.payment.v2.data.SelfGooglePlayBillingGateway
import org.elvefen.payment.v2.data.SelfGooglePlayQueryResult
import org.elvefen.payment.v2.data.SelfPaymentPhase
import org.elvefen.payment.v2.data.SelfPaymentRecord

class DefaultSelfPaymentSession(
    private val googlePlay: SelfGooglePlayBillingGateway,
    private val nowMillis: () -> Long,
) : SelfPaymentSession {
    private val mutableState = MutableStateFlow<SelfPaymentState>(SelfPaymentState.Idle)

    private var retryJob: Job? = null

    private companion object {
        /**
         * activeFor skips records in these phases, so a new draft for the same checkout does not
         * resume them.
         */
        val TERMINAL_PHASES = setOf(
            SelfPaymentPhase.PAID_AWAITING_FULFILLMENT,
            SelfPaymentPhase.FULFILLED,
            SelfPaymentPhase.ALREADY_OWNED,
            SelfPaymentPhase.PROVIDER_UNAVAILABLE,
            SelfPaymentPhase.CREATE_FAILED,
            SelfPaymentPhase.CLOSED,
        )
        val OTP_RESULTS = setOf(
            PaymentResultKind.OTP_SENT,
            PaymentResultKind.OTP_INVALID,
            PaymentResultKind.OTP_EXPIRED,
            PaymentResultKind.OTP_EXHAUSTED,
            PaymentResultKind.OTP_SEND_FAILED,
            PaymentResultKind.OTP_RESEND_TOO_SOON,
            PaymentResultKind.OTP_RESEND_EXHAUSTED,
        )
        /**
         * Results showing the charge has begun; once lastResult is one of these, a later
         * PAYMENT_SESSION_EXPIRED is rejected as invalid.
         */
        val CHARGE_STARTED_RESULTS = setOf(
            PaymentResultKind.OTP_SENT,
            PaymentResultKind.OTP_INVALID,
            PaymentResultKind.OTP_EXPIRED,
            PaymentResultKind.OTP_EXHAUSTED,
            PaymentResultKind.OTP_SEND_FAILED,
            PaymentResultKind.OTP_RESEND_TOO_SOON,
            PaymentResultKind.OTP_RESEND_EXHAUSTED,
            PaymentResultKind.PROCESSING,
            PaymentResultKind.PAID,
            PaymentResultKind.FULFILLED,
            PaymentResultKind.IDEMPOTENCY_CONFLICT,
            PaymentResultKind.CHECKOUT_CLOSED,
            PaymentResultKind.SUBSCRIPTION_ALREADY_ACTIVE,
        )
    }

    enum class RetryOperation {
        CREATE,
        CONFIRM,
        RESEND,
        STATUS,
        BLOCKING_STATUS,
    }

    private suspend fun handleBackendResult(
        record: SelfPaymentRecord,
        result: BackendPaymentResult,
        operation: RetryOperation,
    ) {
        // Blocking-purchase polls are handed off before the account and checkout checks, so
        // handleBlockingStatus must do its own validation.
        if (operation == RetryOperation.BLOCKING_STATUS) {
            handleBlockingStatus(record, result)
            return
        }
        if (!isCurrentAccount(record)) {
            setRecoverable(record.localId, PaymentFailureReason.ACCOUNT_CHANGED)
            return
        }
        if (!result.matchesKnownCheckout(record)) {
            setRecoverable(record.localId, PaymentFailureReason.INVALID_RESPONSE)
            return
        }
        // A resend refused as too soon must carry a positive delay; without one no resend time
        // could be set, so the reply is treated as malformed.
        if (operation == RetryOperation.RESEND &&
            result.kind == PaymentResultKind.OTP_RESEND_TOO_SOON &&
            result.otpPolicy.retryAfterSeconds <= 0L
        ) {
            setRecoverable(record.localId, PaymentFailureReason.INVALID_RESPONSE)
            return
        }
        // Session expiry is accepted only for TMCELL and only before any result in
        // CHARGE_STARTED_RESULTS; otherwise an expiry could drop a checkout that may already be
        // charging.
        if (result.kind == PaymentResultKind.PAYMENT_SESSION_EXPIRED &&
            (record.provider != PaymentProvider.TMCELL || record.lastResult in CHARGE_STARTED_RESULTS)
        ) {
            setRecoverable(record.localId, PaymentFailureReason.INVALID_RESPONSE)
            return
        }
        if (result.kind == PaymentResultKind.PRODUCT_PURCHASE_PENDING && record.hasGoogleProof()) {
            retainGoogleProof(record, PaymentFailureReason.INVALID_RESPONSE)
            return
        }
        val otpPolicy = result.otpPolicy
        // Fields the server omits keep their stored values. A successful resend instead takes
        // attemptsLeft straight from the reply, even when it is null.
        val mergedOtpPolicy = otpPolicy.mergeMissingFrom(record.otpPolicy).let { merged ->
            if (
                operation == RetryOperation.RESEND &&
                result.kind == PaymentResultKind.OTP_SENT
            ) {
                merged.copy(attemptsLeft = otpPolicy.attemptsLeft)
            } else {
                merged
            }
        }
        // Server-provided resend delay; applied below with a cap of one day.
        val serverRetry = otpPolicy.retryAfterSeconds
            .takeIf { it > 0L && (result.kind in OTP_RESULTS || operation == RetryOperation.RESEND) }
        // Response ids, context and amount win when present; each falls back to the stored value,
        // so a sparse reply never erases known state.
        val completedRecord = record.copy(
            orderId = result.orderId ?: record.orderId,
            transactionId = result.transactionId ?: record.transactionId,
            blockingOrderId = result.blockingOrderId ?: record.blockingOrderId,
            blockingTransactionId = result.blockingTransactionId ?: record.blockingTransactionId,
            blockingProduct = if (result.kind == PaymentResultKind.PRODUCT_PURCHASE_PENDING) {
                result.product
            } else {
                record.blockingProduct
            },
            googlePlayContext = result.googlePlayContext ?: record.googlePlayContext,
            amount = result.amount ?: record.amount,
            otpPolicy = mergedOtpPolicy,
            otpResendAvailableAtEpochMillis = serverRetry
                ?.let { nowMillis() + it.coerceAtMost(86_400L) * 1_000L }
                ?: record.otpResendAvailableAtEpochMillis,
            pendingResendIdempotencyKey =
                if (operation == RetryOperation.RESEND && result.kind != PaymentResultKind.IDEMPOTENCY_CONFLICT) {
                    null
                } else {
                    record.pendingResendIdempotencyKey
                },
            lastResult = result.kind,
            retryAttempt = if (operation == RetryOperation.STATUS && result.kind == record.lastResult) {
                record.retryAttempt
            } else {
                0
            },
            pendingSideEffectToken = null,
            updatedAtEpochMillis = nowMillis(),
        )
        when (result.kind) {
            PaymentResultKind.PRODUCT_ALREADY_OWNED,
            PaymentResultKind.SUBSCRIPTION_ALREADY_ACTIVE,
            -> {
                val alreadyOwned = completedRecord.copy(
                    phase = SelfPaymentPhase.CLOSED,
                    pendingOtpCode = null,
                )
                if (save(alreadyOwned)) {
                    mutableState.value = SelfPaymentState.AlreadyOwned(alreadyOwned.localId)
                }
            }
            // READY while Google proof is held is treated as a rejection and the proof is
            // retained. Otherwise the store flow starts and this handler stops.
            PaymentResultKind.READY -> if (completedRecord.hasGoogleProof()) {
                retainGoogleProof(completedRecord, PaymentFailureReason.BUSINESS_REJECTED)
            } else {
                prepareStore(completedRecord)
                return
            }
            PaymentResultKind.OTP_SENT,
            PaymentResultKind.OTP_INVALID,
            PaymentResultKind.OTP_EXPIRED,
            PaymentResultKind.OTP_EXHAUSTED,
            PaymentResultKind.OTP_SEND_FAILED,
            PaymentResultKind.OTP_RESEND_TOO_SOON,
            PaymentResultKind.OTP_RESEND_EXHAUSTED,
            -> {
                // A first OTP_SENT from create needs amount, expiry and maxAttempts after merging;
                // the OTP screen cannot be shown without them.
                if (operation == RetryOperation.CREATE &&
                    result.kind == PaymentResultKind.OTP_SENT &&
                    (
                        completedRecord.amount == null ||
                            completedRecord.otpPolicy.expiresAtEpochSeconds == null ||
                            completedRecord.otpPolicy.maxAttempts == null
                        )
                ) {
                    setRecoverable(record.localId, PaymentFailureReason.INVALID_RESPONSE)
                    return
                }
                val locked = completedRecord.copy(
                    phase = SelfPaymentPhase.OTP_REQUIRED,
                    pendingOtpCode = null,
                )
                if (save(locked)) {
                    mutableState.value = SelfPaymentState.OtpRequired(
                        localId = locked.localId,
                        amount = locked.amount,
                        otpPolicy = locked.otpPolicy,
                        resendAvailableAtEpochMillis = locked.otpResendAvailableAtEpochMillis,
                        result = result.kind,
                        persisted = locked.createIdempotencyKey,
                    )
                }
            }
            PaymentResultKind.PAYMENT_SESSION_EXPIRED -> {
                val sessionExpired = completedRecord.copy(
                    phase = SelfPaymentPhase.SESSION_EXPIRED,
                    pendingOtpCode = null,
                    otpResendAvailableAtEpochMillis = null,
                    pendingResendIdempotencyKey = null,
                )
                if (save(sessionExpired)) {
                    // The poll is cancelled only after the expired state is saved; a failed save
                    // leaves the state unchanged.
                    retryJob?.cancel()
                    mutableState.value = SelfPaymentState.SessionExpired(
                        localId = sessionExpired.localId,
                        persisted = sessionExpired.createIdempotencyKey,
                    )
                }
            }
            PaymentResultKind.PROCESSING -> {
                // A status poll that finds PROCESSING while the user has not entered a code keeps
                // lastResult. The OTP screen therefore shows the prior OTP outcome instead of
                // PROCESSING.
                if (operation == RetryOperation.STATUS &&
                    record.phase == SelfPaymentPhase.OTP_REQUIRED &&
                    record.pendingOtpCode == null
                ) {
                    // Still waiting for the user's code: stay on the OTP step with the previous result.
                    val status = completedRecord.copy(
                        phase = SelfPaymentPhase.OTP_REQUIRED,
                        lastResult = record.lastResult,
                    )
                    if (save(status)) {
                        mutableState.value = SelfPaymentState.OtpRequired(
                            localId = status.localId,
                            amount = status.amount,
                            otpPolicy = status.otpPolicy,
                            resendAvailableAtEpochMillis = status.otpResendAvailableAtEpochMillis,
                            result = status.lastResult,
                            persisted = status.createIdempotencyKey,
                        )
                    }
                } else {
                    scheduleRetry(
                        completedRecord.copy(phase = SelfPaymentPhase.POLLING_STATUS, pendingOtpCode = null),
                        RetryOperation.STATUS,
                        null,
                    )
                    return
                }
            }
            PaymentResultKind.PRODUCT_PURCHASE_PENDING -> {
                scheduleRetry(
                    completedRecord.copy(phase = SelfPaymentPhase.BLOCKING_PURCHASE_STATUS, pendingOtpCode = null),
                    RetryOperation.BLOCKING_STATUS,
                    null,
                )
                return
            }
            PaymentResultKind.PAID -> {
                // Campaign products finish as soon as they are paid. Other products keep polling
                // in PAID_AWAITING_FULFILLMENT until FULFILLED arrives.
                if (completedRecord.product.type == "campaign") {
                    completeCheckout(completedRecord)
                } else {
                    scheduleRetry(
                        completedRecord.copy(
                            phase = SelfPaymentPhase.PAID_AWAITING_FULFILLMENT,
                            pendingOtpCode = null,
                        ),
                        RetryOperation.STATUS,
                        null,
                    )
                    return
                }
            }
            PaymentResultKind.FULFILLED -> completeCheckout(completedRecord)
            // The record is saved before the failure is raised, so the merged ids and kept resend
            // key survive the conflict.
            PaymentResultKind.IDEMPOTENCY_CONFLICT -> {
                if (save(completedRecord)) {
                    setRecoverable(completedRecord.localId, PaymentFailureReason.BUSINESS_REJECTED)
                }
            }
            // With Google proof held, the record moves to POLLING_STATUS and the proof is retained
            // instead of closing, so the purchase is not lost.
            PaymentResultKind.CHECKOUT_CLOSED -> {
                if (completedRecord.hasGoogleProof()) {
                    retainGoogleProof(
                        completedRecord.copy(phase = SelfPaymentPhase.POLLING_STATUS),
                        PaymentFailureReason.BUSINESS_REJECTED,
                    )
                } else {
                    close(completedRecord.copy(pendingOtpCode = null), result.kind)
                }
            }
            PaymentResultKind.INVALID_RESPONSE -> {
                setRecoverable(record.localId, PaymentFailureReason.INVALID_RESPONSE)
            }
            PaymentResultKind.SERVICE_INACTIVE -> {
                // A fresh create with no checkout state yet can fall back to another provider.
                val providerUnavailable = operation == RetryOperation.CREATE &&
                    record.phase == SelfPaymentPhase.CREATING &&
                    record.lastResult == PaymentResultKind.INVALID_RESPONSE &&
                    AndroidPaymentProviderPolicy.alternativeAfterServiceInactive(record.product, record.provider) != null &&
                    completedRecord.orderId == null &&
                    completedRecord.transactionId == null &&
                    completedRecord.blockingOrderId == null &&
                    completedRecord.blockingTransactionId == null &&
                    completedRecord.googlePlayContext == null &&
                    completedRecord.purchaseToken == null &&
                    completedRecord.pendingOtpCode == null &&
                    completedRecord.pendingResendIdempotencyKey == null
                if (providerUnavailable) {
                    val unavailable = completedRecord.copy(
                        phase = SelfPaymentPhase.PROVIDER_UNAVAILABLE,
                    )
                    if (save(unavailable)) {
                        // The job is nulled as well as cancelled, so no retry remains attached to
                        // a record that is now terminal.
                        retryJob?.cancel()
                        retryJob = null
                        mutableState.value = SelfPaymentState.Closed(
                            localId = unavailable.localId,
                            result = result.kind,
                            providerUnavailable = true,
                        )
                    }
                } else {
                    if (completedRecord.hasGoogleProof()) {
                        retainGoogleProof(completedRecord, PaymentFailureReason.BUSINESS_REJECTED)
                    } else {
                        close(completedRecord.copy(pendingOtpCode = null), result.kind)
                    }
                }
            }
            else -> {
                if (completedRecord.hasGoogleProof()) {
                    retainGoogleProof(completedRecord, PaymentFailureReason.BUSINESS_REJECTED)
                } else {
                    close(completedRecord.copy(pendingOtpCode = null), result.kind)
                }
            }
        }
    }

    /**
     * When several non-terminal records match, the most recently updated one is used. It returns
     * null if none match.
     */
    private fun List<SelfPaymentRecord>.activeFor(draft: SelfPaymentDraft): SelfPaymentRecord? =
        this
            .filter { it.matches(draft) && it.phase !in TERMINAL_PHASES }
            .maxByOrNull { it.updatedAtEpochMillis }

    /**
     * Returns false when records cannot be read or no closed Google subscription with
     * CHECKOUT_CLOSED exists for the account. When a candidate exists, Google Play is queried for
     * purchases. A query failure marks the newest candidate recoverable and returns true.
     */
    private suspend fun recoverLateClosedGoogleSubscription(accountId: String): Boolean {
        val records = recordsOrRecoverable() ?: return false
        val target = records
            .filter {
                it.payerAccountId == accountId &&
                    it.provider == PaymentProvider.GOOGLE_PLAY &&
                    it.product.storeProductType == StoreProductType.SUBSCRIPTION &&
                    it.phase == SelfPaymentPhase.CLOSED &&
                    it.lastResult == PaymentResultKind.CHECKOUT_CLOSED
            }
            .maxByOrNull { it.updatedAtEpochMillis }
            ?: return false
        return when (val result = googlePlay.queryPurchases()) {
            is SelfGooglePlayQueryResult.Success -> matchPurchases(result.purchases)
            is SelfGooglePlayQueryResult.Failure -> {
                setRecoverable(target.localId, result.reason.toPaymentFailure())
                true
            }
        }
    }
}
