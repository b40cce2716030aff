package org.elvefen.authv2.ui

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.elvefen.authv2.data.AuthMethodsRepository
import org.elvefen.authv2.data.AuthV2AccountFinalizer
import org.elvefen.authv2.data.AuthV2AccountResumeState
import org.elvefen.authv2.data.PreAuthPremiumPurchaseProcessor
import org.elvefen.authv2.domain.AccountRestriction
import org.elvefen.authv2.domain.AuthDestination
import org.elvefen.authv2.domain.AuthMethodsDiscoveryStatus
import org.elvefen.authv2.domain.AuthV2Effect
import org.elvefen.authv2.domain.AuthV2Intent
import org.elvefen.authv2.domain.AuthV2Reducer
import org.elvefen.authv2.domain.AuthV2ResumeStage
import org.elvefen.authv2.domain.AuthV2State
import org.signal.core.util.logging.Log

@StabilityInferred(parameters = 0)
class AuthCoordinatorViewModel(
    private val savedStateHandle: SavedStateHandle = SavedStateHandle(),
    private val authMethodsRepository: AuthMethodsRepository? = null,
    private val accountFinalizer: AuthV2AccountFinalizer? = null,
    private val premiumPurchaseProcessor: PreAuthPremiumPurchaseProcessor? = null
) : ViewModel() {

    internal val mutableState = MutableStateFlow(AuthV2State())
    val state: StateFlow<AuthV2State> = mutableState.asStateFlow()
    /**
     * Buffered so that effects sent before a collector attaches are held until collected; trySend
     * never suspends and sends nothing when the buffer is full.
     */
    internal val effectChannel = Channel<AuthV2Effect>(Channel.BUFFERED)

    private var otpTimerJob: Job? = null
    private var accountFinalizationJob: Job? = null
    private var authMethodsDiscoveryJob: Job? = null
    /**
     * Set when a foreground event arrives during session restore; restoreBootstrapSession replays
     * it when restore ends.
     */
    private var premiumForegroundReconciliationPending = false
    private var isPreAuthPremiumReconciliationAllowed = false

    /**
     * Can be called when no timer is running; cancelling a null job does nothing.
     */
    internal fun stopOtpTimer() {
        otpTimerJob?.cancel()
        otpTimerJob = null
    }

    internal fun onAccountBlocked(
        state: AuthV2State,
        restriction: AccountRestriction
    ) {
        // Reduces from the caller's snapshot rather than the current value, so any change made
        // since that snapshot is replaced.
        mutableState.value = AuthV2Reducer.reduce(
            state = state,
            intent = AuthV2Intent.AccountBlocked(restriction = restriction)
        )
        persistAccountRestriction(restriction)
        // Stopped after the blocked state is stored, so no further OTP countdown runs for a
        // restricted account.
        stopOtpTimer()
    }

    private fun restoreBootstrapSession() {
        viewModelScope.launch {
            // Set only when no verified session exists and a fresh sign-in starts.
            var startFreshAuth = false
            try {
                // A missing finalizer counts as no journal, which leads to a fresh sign-in unless
                // the finalized flag is set.
                val resumeState = accountFinalizer?.getResumeState() ?: AuthV2AccountResumeState.None
                when (resumeState) {
                    AuthV2AccountResumeState.None -> {
                        // A missing key reads as null, and only an explicit true counts as already
                        // finalized.
                        if (savedStateHandle.get<Boolean>(EXISTING_PROFILE_FINALIZED_STATE_DESTINATION_KEY) == true) {
                            mutableState.value = mutableState.value.copy(
                                isOpeningMain = true
                            )
                            effectChannel.trySend(AuthV2Effect.OpenMain)
                        } else {
                            isPreAuthPremiumReconciliationAllowed = true
                            startFreshAuth = true
                        }
                    }
                    AuthV2AccountResumeState.RecoveryUnavailable -> {
                        mutableState.value = AuthV2Reducer.reduce(
                            mutableState.value,
                            AuthV2Intent.RestoreVerifiedSession(
                                stage = AuthV2ResumeStage.RECOVERY_UNAVAILABLE,
                                profileName = null,
                                avatarUrl = null,
                                profileWasPresentAtAuthentication = false
                            )
                        )
                    }
                    AuthV2AccountResumeState.PasskeyAuthenticationCompletionRequired -> {
                        mutableState.value = AuthV2Reducer.reduce(
                            mutableState.value,
                            AuthV2Intent.RestorePasskeyAuthenticationCompletion
                        )
                    }
                    AuthV2AccountResumeState.FederatedAuthenticationCompletionRequired -> {
                        mutableState.value = AuthV2Reducer.reduce(
                            mutableState.value,
                            AuthV2Intent.RestoreFederatedAuthenticationCompletion
                        )
                    }
                    is AuthV2AccountResumeState.AccountFinalizationRequired -> {
                        mutableState.value = AuthV2Reducer.reduce(
                            mutableState.value,
                            AuthV2Intent.RestoreVerifiedSession(
                                stage = AuthV2ResumeStage.ACCOUNT_FINALIZATION_REQUIRED,
                                profileName = resumeState.profile.name,
                                avatarUrl = resumeState.profile.avatarUrl,
                                profileWasPresentAtAuthentication = resumeState.profile.wasPresentAtAuthentication
                            )
                        )
                        finalizeAccountAfterBackupDecision()
                    }
                    is AuthV2AccountResumeState.BackupDecisionRequired -> {
                        mutableState.value = AuthV2Reducer.reduce(
                            mutableState.value,
                            AuthV2Intent.RestoreVerifiedSession(
                                stage = AuthV2ResumeStage.BACKUP_DECISION_REQUIRED,
                                profileName = resumeState.profile.name,
                                avatarUrl = resumeState.profile.avatarUrl,
                                profileWasPresentAtAuthentication = resumeState.profile.wasPresentAtAuthentication
                            )
                        )
                        loadBackupCatalog()
                    }
                    is AuthV2AccountResumeState.ProfileFinalizationRequired -> {
                        mutableState.value = AuthV2Reducer.reduce(
                            mutableState.value,
                            AuthV2Intent.RestoreVerifiedSession(
                                stage = AuthV2ResumeStage.PROFILE_FINALIZATION_REQUIRED,
                                profileName = resumeState.profile.name,
                                avatarUrl = resumeState.profile.avatarUrl,
                                profileWasPresentAtAuthentication = resumeState.profile.wasPresentAtAuthentication
                            )
                        )
                        resumeProfileFinalization()
                    }
                }
            } catch (error: CancellationException) {
                // Rethrown so that cancelling the scope still cancels the coroutine instead of
                // being caught below and shown as RECOVERY_UNAVAILABLE.
                throw error
            } catch (error: Throwable) {
                // Any journal read or reduce failure falls back to RECOVERY_UNAVAILABLE with no
                // profile data.
                Log.w(TAG, "Unable to reconcile the Auth V2 bootstrap journal", error)
                mutableState.value = AuthV2Reducer.reduce(
                    mutableState.value,
                    AuthV2Intent.RestoreVerifiedSession(
                        stage = AuthV2ResumeStage.RECOVERY_UNAVAILABLE,
                        profileName = null,
                        avatarUrl = null,
                        profileWasPresentAtAuthentication = false
                    )
                )
            } finally {
                // Runs after every branch, including the error fallback, so the session check
                // always ends and the resulting checkpoint is saved.
                mutableState.value = mutableState.value.copy(isCheckingSession = false)
                persistSafeCheckpoint(mutableState.value.checkpoint)
                // Phone setup and passkey prefetch run only after isCheckingSession is cleared,
                // and only for a fresh sign-in.
                if (startFreshAuth) {
                    initializePhoneScreenIfNeeded()
                    prefetchAutomaticPasskeyAuthentication()
                }
                // Replay a foreground event that arrived while the session was being restored.
                if (premiumForegroundReconciliationPending) {
                    // The flag is cleared before the call, so a buffered foreground event is
                    // replayed at most once per restore.
                    premiumForegroundReconciliationPending = false
                    // Only the fresh-auth branch sets this, so a restored or finalized session
                    // never triggers pre-auth premium reconciliation.
                    if (isPreAuthPremiumReconciliationAllowed) {
                        premiumPurchaseProcessor?.onForeground()
                    }
                }
            }
        }
    }

    private fun initializePhoneScreenIfNeeded() {
        val currentState = mutableState.value
        // Provider and phone-input loading only apply while the phone screen is the destination.
        if (currentState.destination != AuthDestination.PHONE) {
            return
        }
        loadProviderCatalog()
        // Re-validates a typed number that has not been confirmed yet, for example one kept across
        // a restore.
        if (currentState.nationalNumber.isNotBlank() && currentState.confirmedE164 == null) {
            refreshPhoneInputState()
        }
    }

    private fun finalizeAccountAfterBackupDecision() {
        val finalizer = accountFinalizer
        // Without a finalizer the flow fails at once instead of waiting on a job that never
        // starts.
        if (finalizer == null) {
            mutableState.value = AuthV2Reducer.reduce(
                mutableState.value,
                AuthV2Intent.AccountFinalizationFailed
            )
            return
        }
        // Ignores repeated requests while a finalization runs; a finished or cancelled job allows
        // a new run.
        if (accountFinalizationJob?.isActive == true) {
            return
        }

        accountFinalizationJob = viewModelScope.launch {
            // Passed explicitly because `this` inside launch is the coroutine scope, not the view
            // model.
            runAccountFinalization(
                finalizer = finalizer,
                viewModelScope = this@AuthCoordinatorViewModel
            )
        }
    }

    internal fun discoverAuthMethodsAfterSetup() {
        val repository = authMethodsRepository
        if (repository == null) {
            applyAuthMethodsDiscovery(AuthV2Intent.AuthMethodsDiscoveryFailed)
            return
        }
        // Only one discovery runs at a time, and a repeated call while it runs does nothing.
        if (authMethodsDiscoveryJob?.isActive == true) {
            return
        }

        authMethodsDiscoveryJob = viewModelScope.launch {
            runAuthMethodsDiscovery(
                authMethodsRepository = repository,
                viewModelScope = this@AuthCoordinatorViewModel
            )
        }
    }

    internal fun applyAuthMethodsDiscovery(intent: AuthV2Intent) {
        // Captured before reducing because OpenMain depends on leaving RUNNING; later calls made
        // after discovery has finished do not send it again.
        val previousState = mutableState.value
        mutableState.value = AuthV2Reducer.reduce(mutableState.value, intent)
        persistSafeCheckpoint(mutableState.value.checkpoint)
        // Open main directly when discovery finishes for an existing account with nothing left to offer.
        if (
            previousState.authMethodsDiscoveryStatus == AuthMethodsDiscoveryStatus.RUNNING &&
            isExistingAccountReadyForMain(mutableState.value) &&
            mutableState.value.destination == AuthDestination.ACCOUNT_SETUP &&
            !mutableState.value.shouldOfferPasskeyCreation &&
            !mutableState.value.shouldOfferGoogleLink
        ) {
            effectChannel.trySend(AuthV2Effect.OpenMain)
        }
    }

    internal fun applyCredentialOnboardingResult(intent: AuthV2Intent) {
        // The state before the result is passed on so that the last credential offer can be
        // detected by comparing it with the new state.
        val stateBeforeResult = mutableState.value
        mutableState.value = AuthV2Reducer.reduce(stateBeforeResult, intent)
        openMainAfterLastCredentialOffer(
            stateBeforeResult,
            mutableState.value
        )
    }

    private companion object {
        const val TAG = "AuthV2Otp"
        const val EXISTING_PROFILE_FINALIZED_STATE_DESTINATION_KEY = "auth_v2_existing_profile_finalized"
    }
}
