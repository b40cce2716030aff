/*
 * Lists each outcome of asking for an OTP as a sealed set, so a when over it can be exhaustive
 * without an else branch.
 */
package org.elvefen.authv2.data

import org.elvefen.authv2.domain.AccountRestriction

sealed interface OtpRequestResult {
    data object Accepted : OtpRequestResult

    data class Blocked(val restriction: AccountRestriction) : OtpRequestResult

    /**
     * The delay is nullable, so callers must also handle a result that carries no value.
     */
    data class RateLimited(val retryAfterSeconds: Long?) : OtpRequestResult

    data object DeliveryUnknown : OtpRequestResult

    data object Disabled : OtpRequestResult

    data object ProviderUnavailable : OtpRequestResult

    data object PremiumRequired : OtpRequestResult

    data object Rejected : OtpRequestResult

    data object NetworkUnavailable : OtpRequestResult

    data object DependencyUnavailable : OtpRequestResult

    data object ProtocolFailure : OtpRequestResult
}
