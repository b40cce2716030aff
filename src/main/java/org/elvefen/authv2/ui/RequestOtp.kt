/*
 * Asks the gateway to send an OTP to e164 via the selected provider, then applies the result. A
 * result is applied only if the number and provider are still the ones current after the call.
 * Accepted and DeliveryUnknown both open the OTP step. Blocked goes to onAccountBlocked, and every
 * other result goes to onOtpRequestFailed with a matching status and the isResend flag.
 */
package org.elvefen.authv2.ui

import org.elvefen.authv2.data.OtpAuthGateway
import org.elvefen.authv2.data.OtpRequestResult
import org.elvefen.authv2.domain.OtpProviderOption
import org.elvefen.authv2.domain.OtpRequestStatus

internal suspend fun AuthCoordinatorViewModel.requestOtp(
  gateway: OtpAuthGateway,
  e164: String,
  selected: OtpProviderOption,
  isResend: Boolean
) {
  // The call is awaited before state is read, so the check below compares against the state after
  // the request returns.
  val result = gateway.requestOtp(e164, selected.provider)
  val current = mutableState.value
  // Drop the result if the number or provider changed while the request was in flight.
  if (current.confirmedE164 != e164 || current.selectedProviderId != selected.id) {
    return
  }

  when (result) {
    OtpRequestResult.Accepted -> replacePendingVerificationAndOpenOtp(isResend, deliveryUnknown = false)
    // Still opens the OTP step, but flagged as deliveryUnknown.
    OtpRequestResult.DeliveryUnknown -> replacePendingVerificationAndOpenOtp(isResend, deliveryUnknown = true)
    OtpRequestResult.NetworkUnavailable -> onOtpRequestFailed(isResend, OtpRequestStatus.NETWORK_UNAVAILABLE)
    is OtpRequestResult.Blocked -> onAccountBlocked(current, result.restriction)
    is OtpRequestResult.RateLimited -> onOtpRequestFailed(
      isResend = isResend,
      status = OtpRequestStatus.RATE_LIMITED,
      retryAfterSeconds = result.retryAfterSeconds
    )
    OtpRequestResult.PremiumRequired -> onOtpRequestFailed(isResend, OtpRequestStatus.PREMIUM_REQUIRED)
    OtpRequestResult.ProviderUnavailable -> onOtpRequestFailed(isResend, OtpRequestStatus.PROVIDER_UNAVAILABLE)
    // This is the one failure whose status name differs from the result: DependencyUnavailable
    // maps to SERVICE_UNAVAILABLE.
    OtpRequestResult.DependencyUnavailable -> onOtpRequestFailed(isResend, OtpRequestStatus.SERVICE_UNAVAILABLE)
    OtpRequestResult.Disabled -> onOtpRequestFailed(isResend, OtpRequestStatus.DISABLED)
    OtpRequestResult.Rejected -> onOtpRequestFailed(isResend, OtpRequestStatus.REJECTED)
    OtpRequestResult.ProtocolFailure -> onOtpRequestFailed(isResend, OtpRequestStatus.PROTOCOL_FAILURE)
  }
}
