/*
 * Sealed set of OTP verification outcomes: only Success carries a VerifiedAuthIdentity, while
 * Blocked and RateLimited carry the restriction or the retry delay.
 */
package org.elvefen.authv2.data

import org.elvefen.authv2.domain.AccountRestriction

sealed interface OtpVerificationResult {
    data class Success(val identity: VerifiedAuthIdentity) : OtpVerificationResult

    data object InvalidOtp : OtpVerificationResult

    data class Blocked(val restriction: AccountRestriction) : OtpVerificationResult

    /**
     * As in the request result, retryAfterSeconds may be null, so handlers need a path that has no
     * delay.
     */
    data class RateLimited(val retryAfterSeconds: Long?) : OtpVerificationResult

    data object InvalidClientRequest : OtpVerificationResult

    data object DeliveryUnknown : OtpVerificationResult

    data object Disabled : OtpVerificationResult

    data object DependencyUnavailable : OtpVerificationResult

    data object ProtocolFailure : OtpVerificationResult

    data object ConflictingPendingVerification : OtpVerificationResult

    data object BootstrapStorageFailure : OtpVerificationResult
}
