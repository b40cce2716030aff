package org.elvefen.authv2.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.elvefen.authv2.data.PasskeyAuthenticationCeremony
import org.elvefen.authv2.data.PasskeyGateway
import org.elvefen.authv2.data.PasskeyPreparationResult
import org.elvefen.authv2.data.PasskeyRegistrationCeremony
import org.elvefen.authv2.data.PasskeyRegistrationResult
import org.elvefen.authv2.domain.AuthDestination
import org.elvefen.authv2.domain.AuthPasskeyStatus
import org.elvefen.authv2.domain.AuthV2Effect
import org.elvefen.authv2.domain.AuthV2Intent
import org.elvefen.authv2.domain.AuthV2Reducer
import org.elvefen.authv2.domain.AuthV2State
import org.elvefen.authv2.domain.OtpEntryStatus

/** Coordinator for the Compose auth flow. */
class AuthCoordinatorViewModel internal constructor(
    private val passkeyGateway: PasskeyGateway?,
    private val passkeyDisplayName: String,
    initialState: AuthV2State,
) : ViewModel() {

    private val mutableState = MutableStateFlow(initialState)

    /**
     * CONFLATED keeps only the newest undelivered effect, so send never suspends and an unconsumed
     * effect is replaced by a later one.
     */
    private val effectChannel = Channel<AuthV2Effect>(Channel.CONFLATED)

    private var passkeyJob: Job? = null
    private var automaticPasskeyPrefetch: Deferred<PasskeyPreparationResult<PasskeyAuthenticationCeremony>>? = null
    private var passkeyAuthenticationCeremony: PasskeyAuthenticationCeremony? = null
    private var passkeyRegistrationCeremony: PasskeyRegistrationCeremony? = null
    private var otpTimerJob: Job? = null

    internal fun onPasskeyRegistrationPlatformResult(result: PasskeyPlatformResult) {
        // Platform results that arrive after the user has left the passkey creation screen are
        // dropped.
        if (mutableState.value.destination != AuthDestination.PASSKEY_CREATE) return
        when (result) {
            is PasskeyPlatformResult.Success -> {
                val gateway = passkeyGateway
                if (gateway == null) {
                    setPasskeyCreationFailure(AuthPasskeyStatus.UNAVAILABLE)
                    return
                }
                // If no ceremony is pending, the platform response cannot be completed, so it is
                // reported as EXPIRED.
                val ceremony = passkeyRegistrationCeremony ?: run {
                    setPasskeyCreationFailure(AuthPasskeyStatus.EXPIRED)
                    return
                }
                // A Success that arrives while a completion is already running is ignored, and the
                // ceremony is kept for that running job.
                if (passkeyJob?.isActive == true) return
                // The ceremony is cleared before completion starts, so a repeated Success after
                // the job ends takes the EXPIRED branch instead of completing twice.
                passkeyRegistrationCeremony = null
                mutableState.value = AuthV2Reducer.reduce(
                    mutableState.value,
                    AuthV2Intent.PasskeyCompletionStarted,
                )
                passkeyJob = viewModelScope.launch {
                    handlePasskeyRegistrationResult(
                        gateway.completeRegistration(ceremony, result.responseJson, passkeyDisplayName),
                    )
                }
            }
            // A user cancel returns the status to IDLE rather than reporting a failure.
            PasskeyPlatformResult.Canceled -> setPasskeyCreationFailure(AuthPasskeyStatus.IDLE)
            PasskeyPlatformResult.NoCredential,
            PasskeyPlatformResult.Unavailable,
            -> setPasskeyCreationFailure(AuthPasskeyStatus.UNAVAILABLE)
            PasskeyPlatformResult.Interrupted,
            PasskeyPlatformResult.Failed,
            -> setPasskeyCreationFailure(AuthPasskeyStatus.FAILED)
        }
    }

    private suspend fun handlePasskeyRegistrationResult(
        result: PasskeyRegistrationResult,
    ) {
        when (result) {
            PasskeyRegistrationResult.Success -> {
                // cancelActiveJob is false because this runs inside passkeyJob, and cancelling it
                // would cancel the coroutine doing the onboarding step below.
                clearPasskeyRegistrationFlow(cancelActiveJob = false)
                applyCredentialOnboardingResult(AuthV2Intent.PasskeyCreationSucceeded)
            }
            PasskeyRegistrationResult.LimitReached -> {
                clearPasskeyRegistrationFlow(cancelActiveJob = false)
                setPasskeyCreationFailure(AuthPasskeyStatus.LIMIT_REACHED)
            }
            PasskeyRegistrationResult.CeremonyExpired -> {
                abandonPendingPasskeyRegistration()
                setPasskeyCreationFailure(AuthPasskeyStatus.CEREMONY_EXPIRED)
            }
            PasskeyRegistrationResult.RateLimited -> {
                abandonPendingPasskeyRegistration()
                setPasskeyCreationFailure(AuthPasskeyStatus.RATE_LIMITED)
            }
            PasskeyRegistrationResult.AuthenticationRequired -> {
                clearPasskeyRegistrationFlow(cancelActiveJob = false)
                setPasskeyCreationFailure(AuthPasskeyStatus.UNAVAILABLE)
            }
            PasskeyRegistrationResult.ProtocolFailure -> {
                clearPasskeyRegistrationFlow(cancelActiveJob = false)
                setPasskeyCreationFailure(AuthPasskeyStatus.FAILED)
            }
            // DependencyUnavailable and DeliveryUnknown do not call abandonRegistration, unlike
            // the other failures.
            PasskeyRegistrationResult.DependencyUnavailable ->
                setPasskeyCreationFailure(AuthPasskeyStatus.RETRYABLE_COMPLETION)
            PasskeyRegistrationResult.DeliveryUnknown ->
                setPasskeyCreationFailure(AuthPasskeyStatus.DELIVERY_UNKNOWN)
        }
    }

    private fun setPasskeyCreationFailure(status: AuthPasskeyStatus) {
        mutableState.value = AuthV2Reducer.reduce(
            mutableState.value,
            AuthV2Intent.PasskeyCreationFailed(status),
        )
    }

    private suspend fun launchPasskeyRegistration(ceremony: PasskeyRegistrationCeremony) {
        passkeyRegistrationCeremony = ceremony
        mutableState.value = AuthV2Reducer.reduce(
            mutableState.value,
            AuthV2Intent.PasskeyPlatformPromptShown,
        )
        // launchPasskeyRegistration is suspending and may run inside passkeyJob, so the reference
        // is dropped to keep the isActive check from rejecting the platform result.
        passkeyJob = null
        effectChannel.send(AuthV2Effect.LaunchPasskeyRegistration(ceremony.requestJson))
    }

    private fun clearPasskeyRegistrationFlow(cancelActiveJob: Boolean = true) {
        if (cancelActiveJob) passkeyJob?.cancel()
        passkeyRegistrationCeremony = null
        viewModelScope.launch { passkeyGateway?.abandonRegistration() }
    }

    private fun abandonPendingPasskeyRegistration() {
        passkeyRegistrationCeremony = null
        viewModelScope.launch { passkeyGateway?.abandonRegistration() }
    }

    public override fun onCleared() {
        automaticPasskeyPrefetch?.cancel()
        automaticPasskeyPrefetch = null
        passkeyJob?.cancel()
        passkeyAuthenticationCeremony = null
        passkeyRegistrationCeremony = null
        super.onCleared()
    }

    /**
     * Null becomes 60, and other values are clamped to 1..Int.MAX_VALUE, so 0 or -5 becomes 1 and
     * 5_000_000_000 becomes 2147483647.
     */
    private fun Long?.toSafeRetrySeconds(): Int = this?.coerceIn(1L, Int.MAX_VALUE.toLong())?.toInt() ?: 60

    /** Statuses where completion must be retried with the same ceremony. */
    private fun requiresExactPasskeyCompletionRetry(
        status: AuthPasskeyStatus,
    ): Boolean = status in setOf(AuthPasskeyStatus.DELIVERY_UNKNOWN, AuthPasskeyStatus.RETRYABLE_COMPLETION)

    private suspend fun dismissOtpKeyboardBeforeResult() {
        effectChannel.send(AuthV2Effect.HideKeyboard)
        // Gives the keyboard time to hide before the result is shown.
        delay(220)
    }

    /**
     * Any earlier timer is cancelled first so that only one loop sends ticks.
     */
    private fun startOtpTimer() {
        otpTimerJob?.cancel()
        otpTimerJob = viewModelScope.launch {
            // State is re-read on every pass, so the loop stops once the destination leaves OTP or
            // the active countdown reaches zero.
            while (mutableState.value.destination == AuthDestination.OTP) {
                val current = mutableState.value
                // While the status is RATE_LIMITED, the retry countdown drives the timer instead
                // of the resend countdown.
                val seconds = if (current.otpEntry.status == OtpEntryStatus.RATE_LIMITED) {
                    current.otpEntry.retrySecondsRemaining
                } else {
                    current.otpEntry.resendSecondsRemaining
                }
                if (seconds <= 0) break
                delay(1_000)
                mutableState.value = AuthV2Reducer.reduce(mutableState.value, AuthV2Intent.OtpTimerTick)
            }
        }
    }

}
