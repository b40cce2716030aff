package org.elvefen.authv2.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.elvefen.authv2.data.CloudBackupGateway
import org.elvefen.authv2.data.LocalBackupGateway
import org.elvefen.authv2.data.LocalBackupInspectionResult
import org.elvefen.authv2.data.PasskeyAuthenticationCeremony
import org.elvefen.authv2.data.PasskeyGateway
import org.elvefen.authv2.data.PasskeyPreparationResult
import org.elvefen.authv2.data.PreAuthPremiumProcessorEffect
import org.elvefen.authv2.data.PreAuthPremiumProcessorState
import org.elvefen.authv2.data.PreAuthPremiumPurchaseProcessor
import org.elvefen.authv2.data.PreAuthPremiumRecoveryReason
import org.elvefen.authv2.data.AuthMethodsRepository
import org.elvefen.authv2.data.AuthMethodsResult
import org.elvefen.authv2.domain.AuthV2Effect
import org.elvefen.authv2.domain.AuthV2Intent
import org.elvefen.authv2.domain.AuthV2Reducer
import org.elvefen.authv2.domain.AuthV2State
import org.elvefen.authv2.domain.PremiumPurchaseUiStatus

internal class AuthCoordinatorViewModel(
    private val authMethodsRepository: AuthMethodsRepository? = null,
    private val passkeyGateway: PasskeyGateway? = null,
    private val initialPhoneE164: String = "",
    private val initialCertifiedPhoneE164: String = "",
    private val getUserDataReader: AuthGetUserDataReader? = null,
    private val cloudBackupGateway: CloudBackupGateway? = null,
    private val localBackupGateway: LocalBackupGateway = LocalBackupGateway { LocalBackupInspectionResult.Empty },
    private val onTerminal: () -> Unit,
    private val onVerifiedSession: (LegacyExistingSessionState) -> Unit = {}
) : ViewModel() {
    var onViewModelCleared: (suspend () -> Unit)? = null
    private val reducer: AuthV2Reducer = AuthV2Reducer
    // Only the certified phone is trimmed. The initial phone is kept exactly as it was given.
    private val mutableState: MutableStateFlow<AuthV2State> = MutableStateFlow(
        AuthV2State.Loading(phoneE164 = initialPhoneE164).copy(
            certifiedPhoneE164 = initialCertifiedPhoneE164.trim()
        )
    )
    // Each effect is received by exactly one collector. Unlike state, it is not replayed.
    private val effectChannel: Channel<AuthV2Effect> = Channel(Channel.BUFFERED)
    private var otpSession: OtpSession? = null
    private var activeOtpJob: Job? = null
    private var resumeCollectionJob: Job? = null
    private var preAuthPremiumProcessor: PreAuthPremiumPurchaseProcessor? = null
    private var premiumStateJob: Job? = null
    private var premiumEffectsJob: Job? = null
    private var currentPremiumLocalId: String? = null
    private var guestSessionDowngradeAttempted: Boolean = false
    private var startedEffect: Boolean = false
    private var otpRequestVersion: Long = 0
    private var activeOtpAttempt: VerificationAttemptResult? = null
    private var activeVerifiedOtp: VerifiedOtpInput? = null
    private var activeRegisterHashLength: Int = -1
    private var activeRegisterStartedAtMillis: Long = 0L
    private var accountRestoreFlow: AccountRestoreFlow? = null
    private var hasRealGoogleData: Boolean = false
    private var registerAfterGuard: Boolean = true
    private var registerAfterPasskeyAttempt: Boolean = false
    private var registerSyncPendingLegal: Boolean = false
    private var registeredDispatchArmedAtMillis: Long = 0L
    private var passkeyPreparationVersion: Long = 0
    // This starts at -1, which is below the initial preparation version of 0.
    private var automaticPasskeyAttemptVersion: Long = -1
    private var activeOtpDigits: String = ""
    private var linkedGoogleSessionPreparedForExit: Boolean = false
    private var prefetchedPasskeyAuthentication: Deferred<PasskeyPreparationResult<PasskeyAuthenticationCeremony>>? = null

    private fun loadBackupCatalog() {
        viewModelScope.launch {
            // Cloud and local backups are inspected in parallel; the cloud gateway is optional.
            val cloudResult = async { cloudBackupGateway?.findLatest() }
            val localResult = async { localBackupGateway.findLatest() }
            // Both lookups run as children of this coroutine, so a failure in either one cancels
            // the other and onBackupCatalogLoaded is not called. Otherwise it waits for the slower
            // of the two.
            onBackupCatalogLoaded(cloudResult.await(), localResult.await())
        }
    }

    private fun observePremiumPurchaseProcessor(processor: PreAuthPremiumPurchaseProcessor) {
        premiumStateJob = viewModelScope.launch {
            processor.state.collect { state ->
                when (state) {
                    PreAuthPremiumProcessorState.Idle -> {
                        mutableState.value = AuthV2Reducer.reduce(
                            mutableState.value,
                            AuthV2Intent.PremiumPurchaseStateChanged(PremiumPurchaseUiStatus.IDLE)
                        )
                    }
                    is PreAuthPremiumProcessorState.Starting -> {
                        // Each processor state is applied only when restorePremiumPhoneIfNeeded
                        // accepts the phone it carries.
                        if (restorePremiumPhoneIfNeeded(state.phoneE164)) {
                            updatePremiumUi(state.localId, PremiumPurchaseUiStatus.STARTING)
                        }
                    }
                    is PreAuthPremiumProcessorState.AwaitingStore -> {
                        if (restorePremiumPhoneIfNeeded(state.phoneE164)) {
                            updatePremiumUi(state.localId, PremiumPurchaseUiStatus.AWAITING_GOOGLE_PLAY, state.localizedPrice)
                        }
                    }
                    is PreAuthPremiumProcessorState.Pending -> {
                        if (restorePremiumPhoneIfNeeded(state.phoneE164)) {
                            updatePremiumUi(state.localId, PremiumPurchaseUiStatus.PENDING)
                        }
                    }
                    is PreAuthPremiumProcessorState.Processing -> {
                        if (restorePremiumPhoneIfNeeded(state.phoneE164)) {
                            updatePremiumUi(state.localId, PremiumPurchaseUiStatus.PROCESSING)
                        }
                    }
                    is PreAuthPremiumProcessorState.Recoverable -> {
                        // A recoverable state without a phone is applied unconditionally.
                        if (state.phoneE164 == null || restorePremiumPhoneIfNeeded(state.phoneE164)) {
                            updatePremiumUi(
                                state.localId,
                                if (state.reason == PreAuthPremiumRecoveryReason.PURCHASE_CANCELLED) {
                                    // A cancelled purchase returns the UI to IDLE instead of
                                    // offering recovery.
                                    PremiumPurchaseUiStatus.IDLE
                                } else {
                                    PremiumPurchaseUiStatus.RECOVERABLE
                                }
                            )
                        }
                    }
                    is PreAuthPremiumProcessorState.ActiveAwaitingOtp -> {
                        if (restorePremiumPhoneIfNeeded(state.phoneE164)) {
                            // The id is recorded before the OTP step begins, so billing effects
                            // for this purchase pass the localId check below.
                            currentPremiumLocalId = state.localId
                            beginOtpAfterPremiumActivation(state.localId, state.phoneE164, state.otpProviderId)
                        }
                    }
                }
            }
        }
        // Effects are collected in their own coroutine, so a suspended send cannot hold up state
        // updates, and the reverse is also true.
        premiumEffectsJob = viewModelScope.launch {
            processor.effects.collect { effect ->
                when (effect) {
                    is PreAuthPremiumProcessorEffect.LaunchGooglePlay -> {
                        // Billing is launched only for the purchase currently tracked by this screen.
                        if (restorePremiumPhoneIfNeeded(effect.phoneE164) && currentPremiumLocalId == effect.localId) {
                            // With a BUFFERED channel, this send suspends while the buffer is full
                            // and no collector is reading it.
                            effectChannel.send(AuthV2Effect.LaunchPremiumBilling(effect.localId))
                        }
                    }
                }
            }
        }
    }

    fun onGoogleLinkCredentialResult(result: GoogleCredentialResult) {
        // Without a repository, Google linking does nothing.
        val repository = authMethodsRepository ?: return
        // Unsuccessful credential results are dropped without any change to the state.
        if (result !is GoogleCredentialResult.Success) {
            return
        }
        viewModelScope.launch {
            when (val linkResult = repository.linkGoogle(result.firebaseIdToken)) {
                is AuthMethodsResult.Success -> applyCredentialOnboardingResult(AuthV2Intent.GoogleLinkSucceeded)
                // When delivery is unknown, the server may or may not have linked the account, so
                // the result is reconciled instead of being reported as a failure.
                AuthMethodsResult.DeliveryUnknown -> reconcileUnknownGoogleLink()
                else -> setGoogleAuthenticationFailure(toGoogleLinkStatus(linkResult))
            }
        }
    }

    private fun prefetchAutomaticPasskeyAuthentication() {
        // Without a passkey gateway, any earlier prefetch is left in place.
        val gateway = passkeyGateway ?: return
        // The prefetch starts at once in viewModelScope and is cancelled when the ViewModel is
        // cleared. An exception from prepareAuthentication stays in the Deferred and is rethrown
        // only when it is awaited.
        prefetchedPasskeyAuthentication = viewModelScope.async {
            gateway.prepareAuthentication(passkeyE164Hint)
        }
    }
}
