package org.elvefen.authv2.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.elvefen.authv2.data.LocalBackupDirectoryResult
import org.elvefen.authv2.data.LocalBackupGateway
import org.elvefen.authv2.data.LocalBackupInspectionResult
import org.elvefen.authv2.data.OtpVerificationGateway
import org.elvefen.authv2.data.PreAuthPremiumPurchaseProcessor
import org.elvefen.authv2.domain.AuthBackupError
import org.elvefen.authv2.domain.AuthDestination
import org.elvefen.authv2.domain.AuthV2Intent
import org.elvefen.authv2.domain.AuthV2Reducer
import org.elvefen.authv2.domain.AuthV2State
import org.elvefen.authv2.domain.OtpProviderCatalogState
import org.elvefen.authv2.domain.OtpRequestStatus
import org.elvefen.authv2.domain.PremiumPurchaseUiStatus
import org.signal.core.util.logging.Log

/**
 * Drives the Auth V2 screens: every state change goes through AuthV2Reducer and is written to
 * mutableState. A null OTP gateway makes verification report OtpVerificationUnavailable.
 */
class AuthCoordinatorViewModel(
  internal val localBackupGateway: LocalBackupGateway,
  private val otpVerificationGateway: OtpVerificationGateway?,
  private val premiumPurchaseProcessor: PreAuthPremiumPurchaseProcessor?
) : ViewModel() {
  internal val mutableState: MutableStateFlow<AuthV2State> = MutableStateFlow(AuthV2State())
  private var localBackupInspectionJob: Job? = null
  private var otpVerificationJob: Job? = null
  private var pendingPremiumOtpContinuation: PremiumOtpContinuation? = null
  internal var currentPremiumLocalId: String? = null

  fun onLocalBackupUriSelected(uri: String) {
    // A file chosen after the user has left the backup source screen is ignored.
    if (mutableState.value.destination != AuthDestination.BACKUP_SOURCE) {
      return
    }
    // Only the newest selection may write its result, so an earlier inspection still running is
    // cancelled first.
    localBackupInspectionJob?.cancel()
    mutableState.value = AuthV2Reducer.reduce(mutableState.value, AuthV2Intent.LocalBackupInspectionStarted)
    localBackupInspectionJob = viewModelScope.launch {
      when (val result = localBackupGateway.inspect(uri)) {
        is LocalBackupInspectionResult.Success -> {
          mutableState.value = AuthV2Reducer.reduce(
            mutableState.value,
            AuthV2Intent.LocalBackupInspected(result.backup)
          )
        }
        is LocalBackupInspectionResult.Failure -> {
          mutableState.value = AuthV2Reducer.reduce(
            mutableState.value,
            AuthV2Intent.BackupOperationFailed(result.error)
          )
        }
      }
    }
  }

  fun onLocalBackupSelectionCancelled() {
    mutableState.value = AuthV2Reducer.reduce(
      mutableState.value,
      AuthV2Intent.LocalBackupSelectionCancelled
    )
  }

  fun onLocalBackupPickerUnavailable() {
    mutableState.value = AuthV2Reducer.reduce(
      mutableState.value,
      AuthV2Intent.BackupOperationFailed(AuthBackupError.FILE_PICKER_UNAVAILABLE)
    )
  }

  fun onLocalBackupDirectorySelected(uri: String) {
    // A picker result that arrives after the directory stopped being required is dropped.
    if (!mutableState.value.isBackupDirectoryRequired) {
      return
    }
    viewModelScope.launch {
      val intent = when (
        val result = localBackupGateway.configureFutureBackups(uri)
      ) {
        LocalBackupDirectoryResult.Success -> {
          AuthV2Intent.FutureBackupDirectoryConfigured
        }
        is LocalBackupDirectoryResult.Failure -> {
          AuthV2Intent.FutureBackupDirectoryFailed(result.error)
        }
      }
      mutableState.value = AuthV2Reducer.reduce(
        mutableState.value,
        intent
      )
    }
  }

  fun onLocalBackupDirectorySelectionCancelled() {
    mutableState.value = AuthV2Reducer.reduce(
      mutableState.value,
      AuthV2Intent.FutureBackupDirectorySelectionCancelled
    )
  }

  fun onLocalBackupDirectoryPickerUnavailable() {
    mutableState.value = AuthV2Reducer.reduce(
      mutableState.value,
      AuthV2Intent.FutureBackupDirectoryFailed(AuthBackupError.FILE_PICKER_UNAVAILABLE)
    )
  }

  private fun AuthV2State.canRequestOtpForSelection(): Boolean {
    // False while the catalog is not Ready, or when the selected id is not among its options.
    val catalog = providerCatalog as? OtpProviderCatalogState.Ready ?: return false
    return catalog.catalog.options.any { it.id == selectedProviderId }
  }

  internal suspend fun replacePendingVerificationAndOpenOtp(
    isResend: Boolean,
    deliveryUnknown: Boolean
  ) {
    try {
      otpVerificationGateway?.abandonPendingVerification()
    } catch (cancelled: CancellationException) {
      throw cancelled
    } catch (error: Throwable) {
      Log.w("AuthV2Otp", "Unable to clear the superseded Auth V2 verification journal", error)
      // If the old journal cannot be cleared, the new request is reported as failed, not accepted.
      onOtpRequestFailed(isResend, OtpRequestStatus.PROTOCOL_FAILURE)
      return
    }

    Log.i("AuthV2Otp", "Cleared superseded Auth V2 verification journal for a newly requested OTP")
    onOtpRequestAccepted(isResend, deliveryUnknown)
  }

  private suspend fun onOtpRequestAccepted(isResend: Boolean, deliveryUnknown: Boolean) {
    // Only a first request, never a resend, completes a pending premium purchase.
    val pending = if (isResend) null else pendingPremiumOtpContinuation
    if (pending != null) {
      premiumPurchaseProcessor?.completeAfterOtpRequested(pending.localId)
      pendingPremiumOtpContinuation = null
      currentPremiumLocalId = null
    }
    mutableState.value = AuthV2Reducer.reduce(
      mutableState.value,
      if (isResend) {
        AuthV2Intent.OtpCodeResent(
          cooldownSeconds = 60,
          isDeliveryUnknown = deliveryUnknown
        )
      } else {
        AuthV2Intent.OtpRequestAccepted(isDeliveryUnknown = deliveryUnknown)
      }
    )
    startOtpTimer()
  }

  internal fun onOtpRequestFailed(
    isResend: Boolean,
    requestStatus: OtpRequestStatus,
    retryAfterSeconds: Long? = null
  ) {
    // Clamps to Int for the resend intent, e.g. 5_000_000_000 becomes 2147483647, and null becomes
    // 60. The first-request branch gets the raw nullable value.
    val retrySeconds = retryAfterSeconds?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt() ?: 60
    mutableState.value = AuthV2Reducer.reduce(
      mutableState.value,
      if (isResend) {
        AuthV2Intent.OtpResendFailed(
          isRateLimited = requestStatus == OtpRequestStatus.RATE_LIMITED,
          retryAfterSeconds = retrySeconds
        )
      } else {
        AuthV2Intent.OtpRequestFailed(
          status = requestStatus,
          retryAfterSeconds = retryAfterSeconds
        )
      }
    )
    // Applied after the reducer so it overrides its status. The continuation stays set, so a later
    // accepted first request still completes the purchase.
    if (!isResend && pendingPremiumOtpContinuation != null) {
      mutableState.value = mutableState.value.copy(
        isPremiumPurchaseInProgress = false,
        premiumPurchaseStatus = PremiumPurchaseUiStatus.ACTIVE_AWAITING_OTP_RETRY
      )
      Log.w(
        "AuthV2Otp",
        "Post-Premium OTP request failed with $requestStatus; awaiting OTP-only retry"
      )
    }
    // A rate-limited resend starts the OTP timer again.
    if (isResend && requestStatus == OtpRequestStatus.RATE_LIMITED) {
      startOtpTimer()
    }
  }

  private fun verifyOtp() {
    val gateway = otpVerificationGateway
    if (gateway == null) {
      mutableState.value = AuthV2Reducer.reduce(
        mutableState.value,
        AuthV2Intent.OtpVerificationUnavailable()
      )
      return
    }
    // A verification already running is not started a second time.
    if (otpVerificationJob?.isActive == true) {
      return
    }

    val state = mutableState.value
    val confirmedE164 = state.confirmedE164 ?: return
    val code = state.otpEntry.code
    // Codes of any length other than 6 are ignored without changing state.
    if (code.length != 6) {
      return
    }

    otpVerificationJob = viewModelScope.launch {
      verifyOtpCode(gateway, confirmedE164, code)
    }
  }

}
