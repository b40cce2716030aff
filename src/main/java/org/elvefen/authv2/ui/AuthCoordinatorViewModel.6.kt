package org.elvefen.authv2.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.elvefen.authv2.data.FederatedAuthenticationGateway
import org.elvefen.authv2.data.PasskeyAuthenticationCeremony
import org.elvefen.authv2.data.PasskeyAuthenticationResult
import org.elvefen.authv2.data.PasskeyGateway
import org.elvefen.authv2.data.PasskeyPreparationResult
import org.elvefen.authv2.domain.AuthDestination
import org.elvefen.authv2.domain.AuthGoogleStatus
import org.elvefen.authv2.domain.AuthPasskeyStatus
import org.elvefen.authv2.domain.AuthV2EntryMode
import org.elvefen.authv2.domain.AuthV2Intent
import org.elvefen.authv2.domain.AuthV2Reducer
import org.elvefen.authv2.domain.AuthV2State

internal class AuthCoordinatorViewModel(
    private val passkeyGateway: PasskeyGateway?,
    private val federatedAuthenticationGateway: FederatedAuthenticationGateway?,
    private val passkeyE164Hint: String?,
    entryMode: AuthV2EntryMode,
) : ViewModel() {
    private val mutableState = MutableStateFlow(AuthV2State(entryMode = entryMode))
    private var automaticPasskeyPrefetch:
        Deferred<PasskeyPreparationResult<PasskeyAuthenticationCeremony>>? = null
    private var googleJob: Job? = null
    private var passkeyAuthenticationCeremony: PasskeyAuthenticationCeremony? = null
    private var passkeyJob: Job? = null

    /** Prepares a passkey ceremony unless a passkey request is already running. */
    private fun beginPasskeyAuthentication(
        retryExactCompletion: Boolean,
        originatedAutomatically: Boolean,
    ) {
        // Without a gateway the attempt fails as UNAVAILABLE, or IDLE when the login is automatic.
        val gateway = passkeyGateway ?: run {
            setPasskeyAuthenticationFailure(AuthPasskeyStatus.UNAVAILABLE)
            return
        }
        val preparationJob = passkeyJob
        // Only one preparation or completion job runs at a time; a second request while one is
        // active is a no-op.
        if (preparationJob?.isActive == true) return
        passkeyJob = viewModelScope.launch {
            mutableState.value = AuthV2Reducer.reduce(
                mutableState.value,
                AuthV2Intent.PasskeyPlatformStarted(
                    retryExactCompletion = retryExactCompletion,
                    automatic = originatedAutomatically,
                ),
            )
            val ceremony = preparePasskeyAuthentication(
                gateway = gateway,
                automatic = originatedAutomatically,
            )
            when (ceremony) {
                is PasskeyPreparationResult.Ready -> {
                    // Stored for onPasskeyAuthenticationPlatformResult, which needs it to complete
                    // the ceremony with the platform response.
                    passkeyAuthenticationCeremony = ceremony.ceremony
                    client.passkeyChallengeLauncher.returnToChallenge()
                }
                PasskeyPreparationResult.Blocked ->
                    setPasskeyAuthenticationFailure(AuthPasskeyStatus.RATE_LIMITED)
                PasskeyPreparationResult.ProtocolFailure ->
                    setPasskeyAuthenticationFailure(AuthPasskeyStatus.FAILED)
            }
        }
    }

    /** Starts preparing the automatic passkey login ahead of time, at most once. */
    private fun prefetchAutomaticPasskeyAuthentication() {
        val current = mutableState.value
        val gateway = passkeyGateway ?: return
        // Prefetch only happens for a new registration that supports and will auto-launch a
        // passkey login, and only when no prefetch already exists.
        if (current.entryMode != AuthV2EntryMode.NEW_REGISTRATION ||
            !current.isPasskeySupported ||
            !current.shouldLaunchAutomaticPasskeyLogin ||
            automaticPasskeyPrefetch != null
        ) return
        automaticPasskeyPrefetch = viewModelScope.async {
            gateway.prepareAuthentication(passkeyE164Hint)
        }
    }

    /**
     * An automatic launch only uses a prefetch that has already completed.
     * A usable prefetched ceremony is reused; otherwise a new one is prepared.
     */
    private suspend fun preparePasskeyAuthentication(
        gateway: PasskeyGateway,
        automatic: Boolean,
    ): PasskeyPreparationResult<PasskeyAuthenticationCeremony> {
        val prefetch = automaticPasskeyPrefetch
        // Cleared before awaiting so a prefetch is used at most once. Later calls prepare a fresh
        // ceremony or, when automatic, fail.
        automaticPasskeyPrefetch = null
        // An automatic launch never waits on a prefetch. If none exists or it is still running, it
        // is cancelled and the attempt fails at once, so an automatic launch with no prefetch
        // always fails.
        if (automatic && prefetch?.isCompleted != true) {
            prefetch?.cancel()
            return PasskeyPreparationResult.ProtocolFailure
        }
        // For a manual launch this may suspend until an in-flight prefetch finishes. For an
        // automatic launch it returns immediately because the prefetch has already completed.
        val previous = prefetch?.await()
        if (previous is PasskeyPreparationResult.Ready &&
            previous.ceremony.isUsable()
        ) return previous
        // The automatic path never prepares a new ceremony. A stale Ready becomes ProtocolFailure,
        // and Blocked or ProtocolFailure from the prefetch is returned as-is.
        if (automatic && previous != null) {
            return if (previous is PasskeyPreparationResult.Ready) {
                PasskeyPreparationResult.ProtocolFailure
            } else {
                previous
            }
        }
        return gateway.prepareAuthentication(passkeyE164Hint)
    }

    internal fun onPasskeyAuthenticationPlatformResult(result: PasskeyPlatformResult) {
        // Platform results that arrive after the flow has left the phone destination are ignored.
        if (mutableState.value.destination != AuthDestination.PHONE) return
        when (result) {
            PasskeyPlatformResult.Canceled ->
                clearPlatformPasskeyAttempt(AuthPasskeyStatus.IDLE)
            PasskeyPlatformResult.NoCredential ->
                clearPlatformPasskeyAttempt(AuthPasskeyStatus.NO_CREDENTIAL)
            PasskeyPlatformResult.Unavailable ->
                clearPlatformPasskeyAttempt(AuthPasskeyStatus.UNAVAILABLE)
            PasskeyPlatformResult.Interrupted ->
                clearPlatformPasskeyAttempt(AuthPasskeyStatus.FAILED)
            PasskeyPlatformResult.Failed ->
                clearPlatformPasskeyAttempt(AuthPasskeyStatus.FAILED)
            is PasskeyPlatformResult.Success -> {
                val gateway = passkeyGateway ?: run {
                    setPasskeyAuthenticationFailure(AuthPasskeyStatus.UNAVAILABLE)
                    return
                }
                val ceremony = passkeyAuthenticationCeremony ?: run {
                    setPasskeyAuthenticationFailure(AuthPasskeyStatus.EXPIRED)
                    return
                }
                // Checked before the ceremony is cleared, so a duplicate success that arrives
                // while a passkey job runs is dropped and the stored ceremony is kept.
                if (passkeyJob?.isActive == true) return
                // The ceremony is taken out before completion starts, so one platform response can
                // complete it only once.
                passkeyAuthenticationCeremony = null
                mutableState.value = AuthV2Reducer.reduce(
                    mutableState.value,
                    AuthV2Intent.PasskeyCompletionStarted,
                )
                passkeyJob = viewModelScope.launch {
                    handlePasskeyAuthenticationResult(
                        gateway.completeAuthentication(
                            ceremony = ceremony,
                            responseJson = result.responseJson,
                        ),
                    )
                }
            }
        }
    }

    private fun clearPlatformPasskeyAttempt(status: AuthPasskeyStatus) {
        passkeyAuthenticationCeremony = null
        setPasskeyAuthenticationFailure(status)
    }

    private suspend fun handlePasskeyAuthenticationResult(
        result: PasskeyAuthenticationResult,
    ) {
        when (result) {
            is PasskeyAuthenticationResult.Success -> {
                passkeyAuthenticationCeremony = null
                mutableState.value = AuthV2Reducer.reduce(
                    mutableState.value,
                    AuthV2Intent.AuthenticationSucceeded(
                        profileName = result.identity.profileName,
                        avatarUrl = result.identity.avatarUrl,
                    ),
                )
                // Runs after the reducer has applied the success, so the persisted checkpoint
                // reflects the authenticated state.
                persistSafeCheckpoint(mutableState.value.checkpoint)
                loadBackupCatalog()
            }
            is PasskeyAuthenticationResult.Blocked ->
                onAccountBlocked(mutableState.value, result.restriction)
            PasskeyAuthenticationResult.AuthenticationFailed -> {
                passkeyAuthenticationCeremony = null
                setPasskeyAuthenticationFailure(AuthPasskeyStatus.NO_CREDENTIAL)
            }
            PasskeyAuthenticationResult.CeremonyExpired -> {
                passkeyAuthenticationCeremony = null
                setPasskeyAuthenticationFailure(AuthPasskeyStatus.EXPIRED)
            }
            PasskeyAuthenticationResult.RateLimited -> {
                passkeyAuthenticationCeremony = null
                setPasskeyAuthenticationFailure(AuthPasskeyStatus.RATE_LIMITED)
            }
            // These results keep the current ceremony.
            PasskeyAuthenticationResult.DependencyUnavailable ->
                setPasskeyAuthenticationFailure(AuthPasskeyStatus.RETRYABLE_COMPLETION)
            PasskeyAuthenticationResult.DeliveryUnknown ->
                setPasskeyAuthenticationFailure(AuthPasskeyStatus.DELIVERY_UNKNOWN)
            PasskeyAuthenticationResult.ProtocolFailure,
            PasskeyAuthenticationResult.BootstrapStorageFailure ->
                setPasskeyAuthenticationFailure(AuthPasskeyStatus.FAILED)
        }
    }

    private fun setPasskeyAuthenticationFailure(status: AuthPasskeyStatus) {
        // Failures of an automatic login are reported as IDLE, so no error status is shown for an
        // attempt the user did not start.
        val platformStatus =
            if (mutableState.value.isPasskeyLoginAutomatic) AuthPasskeyStatus.IDLE else status
        mutableState.value = AuthV2Reducer.reduce(
            mutableState.value,
            AuthV2Intent.PasskeyAuthenticationFailed(platformStatus),
        )
    }

    internal fun onGoogleCredentialResult(result: GoogleCredentialResult) {
        // Google link results are routed first, because that destination is not PHONE and the
        // check below would otherwise drop them.
        if (mutableState.value.destination == AuthDestination.GOOGLE_LINK) {
            onGoogleLinkCredentialResult(result)
            return
        }
        if (mutableState.value.destination != AuthDestination.PHONE) return
        when (result) {
            GoogleCredentialResult.Canceled -> setGoogleAuthenticationFailure(AuthGoogleStatus.IDLE)
            GoogleCredentialResult.NoCredential ->
                setGoogleAuthenticationFailure(AuthGoogleStatus.NO_CREDENTIAL)
            GoogleCredentialResult.Unavailable ->
                setGoogleAuthenticationFailure(AuthGoogleStatus.UNAVAILABLE)
            // Network and generic failures share the FAILED status.
            GoogleCredentialResult.Failed, GoogleCredentialResult.NetworkFailure ->
                setGoogleAuthenticationFailure(AuthGoogleStatus.FAILED)
            is GoogleCredentialResult.Success -> {
                val gateway = federatedAuthenticationGateway ?: run {
                    setGoogleAuthenticationFailure(AuthGoogleStatus.UNAVAILABLE)
                    return
                }
                // A second Google success while a submission is running is ignored rather than
                // submitted twice.
                if (googleJob?.isActive == true) return
                mutableState.value = AuthV2Reducer.reduce(
                    mutableState.value,
                    AuthV2Intent.GoogleSubmissionStarted,
                )
                googleJob = viewModelScope.launch {
                    handleFederatedAuthenticationResult(
                        gateway.authenticateWithGoogle(result.firebaseIdToken),
                    )
                }
            }
        }
    }
}
