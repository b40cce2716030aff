/*
 * Verifies the entered code for e164 and folds the outcome into state through AuthV2Reducer. On
 * success, the result is applied only if the number and code are unchanged. The checkpoint is then
 * persisted, the OTP timer is stopped, and the backup catalog is loaded. Failures become reducer
 * intents; only rate limiting restarts the timer.
 */
package org.elvefen.authv2.ui

import org.elvefen.authv2.data.OtpVerificationGateway
import org.elvefen.authv2.data.OtpVerificationResult
import org.elvefen.authv2.domain.AuthV2Intent
import org.elvefen.authv2.domain.AuthV2Reducer
import org.signal.core.util.logging.Log

private const val TAG = "AuthV2Otp"

internal suspend fun AuthCoordinatorViewModel.verifyOtp(
  gateway: OtpVerificationGateway,
  e164: String,
  code: String
) {
  when (val result = gateway.verifyOtp(e164, code)) {
    is OtpVerificationResult.Success -> {
      // The keyboard is dismissed before the staleness check, so it closes even when the success
      // is then dropped.
      dismissOtpKeyboardBeforeResult()
      val current = mutableState.value
      // Drop the result if the number or entered code changed while verification was in flight.
      if (current.confirmedE164 != e164 || current.otpEntry.code != code) {
        return
      }

      mutableState.value = AuthV2Reducer.reduce(
        current,
        AuthV2Intent.AuthenticationSucceeded(result.identity.profileName, result.identity.avatarUrl)
      )
      // The checkpoint is saved after the reduce, so the authenticated checkpoint is stored.
      persistSafeCheckpoint(mutableState.value.checkpoint)
      stopOtpTimer()
      Log.i(TAG, "Auth V2 OTP verification succeeded")
      // Catalog loading starts only once success has been applied and persisted.
      loadBackupCatalog()
    }
    OtpVerificationResult.InvalidOtp -> {
      mutableState.value = AuthV2Reducer.reduce(mutableState.value, AuthV2Intent.OtpVerificationFailed(isKeyInvalid = false))
    }
    is OtpVerificationResult.RateLimited -> {
      // This is the only branch with a retry delay. The raw value passes through
      // toSafeRetrySeconds, and the OTP timer is then started.
      mutableState.value = AuthV2Reducer.reduce(
        mutableState.value,
        AuthV2Intent.OtpVerificationFailed(
          isKeyInvalid = true,
          retryAfterSeconds = toSafeRetrySeconds(result.retryAfterSeconds)
        )
      )
      startOtpTimer()
    }
    is OtpVerificationResult.Blocked -> {
      // Like success, Blocked dismisses the keyboard; the other failures leave it open.
      dismissOtpKeyboardBeforeResult()
      onAccountBlocked(mutableState.value, result.restriction)
    }
    else -> {
      // Any remaining result is reported as OtpVerificationUnavailable.
      mutableState.value = AuthV2Reducer.reduce(mutableState.value, AuthV2Intent.OtpVerificationUnavailable())
    }
  }
}
