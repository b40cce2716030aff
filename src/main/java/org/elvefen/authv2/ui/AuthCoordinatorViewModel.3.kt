package org.elvefen.authv2.ui

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.elvefen.authv2.data.FederatedAuthenticationGateway
import org.elvefen.authv2.data.LocalBackupGateway
import org.elvefen.authv2.data.OtpAuthGateway
import org.elvefen.authv2.data.OtpVerificationGateway
import org.elvefen.authv2.data.PasskeyAuthenticationCeremony
import org.elvefen.authv2.data.PhoneNumberValidator
import org.elvefen.authv2.data.PreAuthPremiumPurchaseProcessor
import org.elvefen.authv2.domain.AuthDestination
import org.elvefen.authv2.domain.AuthV2Effect
import org.elvefen.authv2.domain.AuthV2EntryMode
import org.elvefen.authv2.domain.AuthV2Intent
import org.elvefen.authv2.domain.AuthV2Reducer
import org.elvefen.authv2.domain.AuthV2State
import org.elvefen.authv2.domain.OtpEntryStatus
import org.signal.core.util.logging.Log

class AuthCoordinatorViewModel(
    private val savedStateHandle: SavedStateHandle,
    private val otpAuthGateway: OtpAuthGateway?,
    private val otpVerificationGateway: OtpVerificationGateway?,
    private val federatedAuthenticationGateway: FederatedAuthenticationGateway?,
    private val premiumPurchaseProcessor: PreAuthPremiumPurchaseProcessor?,
    internal val localBackupGateway: LocalBackupGateway,
    private val phoneNumberValidator: PhoneNumberValidator,
) : ViewModel() {

    /**
     * Must be initialized before the first onIntent; every step reads and replaces its value.
     */
    internal lateinit var mutableState: MutableStateFlow<AuthV2State>

    private var otpVerificationJob: Job? = null
    internal var passkeyJob: Job? = null
    private var googleJob: Job? = null
    internal lateinit var effectChannel: Channel<AuthV2Effect>

    internal var passkeyAuthenticationCeremony: PasskeyAuthenticationCeremony? = null
    internal var currentPremiumLocalId: String? = null
    private var pendingPremiumOtpContinuation: PremiumOtpContinuation? = null

    // Routes an intent through the reducer and starts the follow-up work it triggers.
    fun onIntent(intent: AuthV2Intent) {
        // While a bootstrap session restore is running, every intent is dropped before the
        // reducer, including Finish and Back, so nothing is reduced, persisted or launched.
        if (mutableState.value.isBootstrapSessionRestoring) {
            return
        }
        // In RE_REGISTRATION mode, Finish is ignored outright and the Finish effect is never
        // emitted.
        if (
            intent is AuthV2Intent.Finish &&
                mutableState.value.entryMode == AuthV2EntryMode.RE_REGISTRATION
        ) {
            return
        }
        // Finish returns before the reducer runs, so the checkpoint and permission decisions are
        // not persisted for it.
        if (intent is AuthV2Intent.Finish) {
            effectChannel.trySend(AuthV2Effect.Finish)
            return
        }
        if (
            intent is AuthV2Intent.ChooseLocalBackup &&
                !mutableState.value.isLocalBackupInspecting
        ) {
            effectChannel.trySend(AuthV2Effect.LaunchLocalBackupPicker)
        }
        if (
            intent is AuthV2Intent.ChooseFutureBackupDirectory &&
                !mutableState.value.isBackupDirectoryConfiguring
        ) {
            effectChannel.trySend(AuthV2Effect.LaunchLocalBackupDirectoryPicker)
        }
        if (intent is AuthV2Intent.SkipFutureBackupDirectory) {
            localBackupGateway.skipFutureBackupConfiguration()
        }
        if (intent is AuthV2Intent.Back) {
            val currentState = mutableState.value
            if (blocksReRegistrationExit(currentState)) {
                return
            }
            if (currentState.destination == AuthDestination.PASSKEY_CREATE) {
                clearPasskeyRegistrationFlow()
            }
            if (backExitsAuth(currentState)) {
                effectChannel.trySend(AuthV2Effect.Finish)
                return
            }
        }
        // Captured after the early returns and before reduction. Every edge-triggered step below
        // compares this snapshot with the reduced state, so each side effect fires once per
        // transition, not on every matching intent.
        val previousState = mutableState.value
        if (
            intent is AuthV2Intent.AttemptAutomaticPasskeyLogin ||
                intent is AuthV2Intent.OpenPasskeyLogin
        ) {
            // Set for both automatic and manual passkey login, and written before reduction, so
            // the flag survives process death even if the reducer rejects the intent.
            savedStateHandle["auth_v2_automatic_passkey_login_attempted"] = true
        }
        // Normalization uses the country from before reduction. A SelectCountry never passes
        // through here.
        val validatedIntent =
            if (intent is AuthV2Intent.ChangeNationalNumber) {
                intent.copy(
                    value =
                        phoneNumberValidator.normalizeInput(
                            mutableState.value.country,
                            intent.value,
                        )
                )
            } else {
                intent
            }
        mutableState.value =
            AuthV2Reducer.reduce(
                state = mutableState.value,
                intent = validatedIntent,
            )
        // The purchase starts only when the sheet was already visible and the reducer actually
        // moved to STARTING. A repeated BuyPremium that leaves the status unchanged does not start
        // a second purchase.
        val buyingPremium =
            validatedIntent is AuthV2Intent.BuyPremium &&
                previousState.isPremiumRequiredSheetVisible &&
                mutableState.value.premiumPurchaseStatus ==
                org.elvefen.authv2.domain.PremiumPurchaseUiStatus.STARTING
        if (buyingPremium) {
            val phone = previousState.confirmedE164
            val productId = previousState.selectedProviderId
            // If the phone, product id or processor is null, the purchase is skipped silently
            // while the state still shows STARTING.
            if (phone != null && productId != null) {
                premiumPurchaseProcessor?.startPurchase(phone, productId)
            }
        }
        if (
            validatedIntent is AuthV2Intent.RetryPremiumPurchase &&
                currentPremiumLocalId != null
        ) {
            premiumPurchaseProcessor?.retry(currentPremiumLocalId!!)
        }
        // Only the OTP request is repeated here; the purchase is not retried.
        if (
            validatedIntent is AuthV2Intent.RetryOtpAfterPremiumActivation &&
                previousState.premiumPurchaseStatus ==
                    org.elvefen.authv2.domain.PremiumPurchaseUiStatus.ACTIVE_AWAITING_OTP_RETRY &&
                pendingPremiumOtpContinuation != null
        ) {
            Log.i("AuthV2Otp", "Retrying only the post-Premium OTP request; purchase remains active")
            continueOtpAfterPremiumActivation()
        }
        if (validatedIntent is AuthV2Intent.SkipPasskeyCreation) {
            clearPasskeyRegistrationFlow()
        }
        if (
            validatedIntent is AuthV2Intent.SkipPasskeyCreation ||
                validatedIntent is AuthV2Intent.SkipGoogleLink ||
                validatedIntent is AuthV2Intent.Back
        ) {
            // Any of these may decline the last credential offer. The helper decides from the
            // before and after states whether to open main.
            openMainAfterLastCredentialOffer(previousState, mutableState.value)
        }
        if (validatedIntent is AuthV2Intent.DismissPasskeyLoginError) {
            passkeyJob?.cancel()
            passkeyJob = null
            passkeyAuthenticationCeremony = null
        }
        if (validatedIntent is AuthV2Intent.DismissGoogleLoginError) {
            // On GOOGLE_LINK the status resets synchronously. Elsewhere the gateway's
            // authentication is abandoned first, and IDLE is applied only after that suspend call
            // returns.
            if (previousState.destination == AuthDestination.GOOGLE_LINK) {
                mutableState.value = AuthV2Reducer.reduce(
                    mutableState.value,
                    AuthV2Intent.GoogleAuthenticationFailed(
                        org.elvefen.authv2.domain.AuthGoogleStatus.IDLE
                    ),
                )
            } else {
                googleJob = viewModelScope.launch {
                    federatedAuthenticationGateway?.abandonAuthentication()
                    mutableState.value = AuthV2Reducer.reduce(
                        mutableState.value,
                        AuthV2Intent.GoogleAuthenticationFailed(
                            org.elvefen.authv2.domain.AuthGoogleStatus.IDLE
                        ),
                    )
                }
            }
        }
        // Leaving OTP to edit the phone cancels local verification and asks the gateway to drop
        // the pending server-side verification.
        if (validatedIntent is AuthV2Intent.EditPhone &&
            previousState.destination == AuthDestination.OTP
        ) {
            otpVerificationJob?.cancel()
            otpVerificationJob = null
            viewModelScope.launch {
                otpVerificationGateway?.abandonPendingVerification()
            }
        }
        // Fires only on the step from incomplete to complete code while not already verifying. For
        // example, typing the sixth of six digits submits once; editing a code that is already
        // complete does not resubmit.
        val shouldAutoVerify =
            validatedIntent is AuthV2Intent.ChangeOtpCode &&
                previousState.destination == AuthDestination.OTP &&
                previousState.otpEntry.status != OtpEntryStatus.VERIFYING &&
                !previousState.otpEntry.isCodeComplete &&
                mutableState.value.otpEntry.isCodeComplete
        // Because shouldAutoVerify is part of the check before verifyOtp, the synthesized
        // SubmitOtp leads to verifyOtp below.
        if (shouldAutoVerify) {
            mutableState.value =
                AuthV2Reducer.reduce(
                    state = mutableState.value,
                    intent = AuthV2Intent.SubmitOtp,
                )
        }
        if (
            validatedIntent is AuthV2Intent.ConfirmPhone &&
                canRequestOtpForSelection(previousState) &&
                mutableState.value.otpRequestStatus ==
                    org.elvefen.authv2.domain.OtpRequestStatus.REQUESTING
        ) {
            // Without a gateway, the request is failed explicitly so the state does not stay
            // REQUESTING.
            if (otpAuthGateway != null) {
                prepareOtpRequest(isResend = false)
            } else {
                mutableState.value =
                    AuthV2Reducer.reduce(
                        state = mutableState.value,
                        intent =
                            AuthV2Intent.OtpRequestFailed(
                                status =
                                    org.elvefen.authv2.domain.OtpRequestStatus
                                        .PROTOCOL_FAILURE,
                            ),
                    )
            }
        }
        // The premium purchase and its pending OTP continuation belong to the previous number, so
        // both are dropped on any number or country change.
        if (
            validatedIntent is AuthV2Intent.ChangeNationalNumber ||
                validatedIntent is AuthV2Intent.SelectCountry
        ) {
            currentPremiumLocalId = null
            pendingPremiumOtpContinuation = null
            refreshPhoneInputState()
        }
        if (
                validatedIntent is AuthV2Intent.SelectCountry ||
                    (
                        previousState.destination != AuthDestination.PHONE &&
                            mutableState.value.destination == AuthDestination.PHONE
                    )
            ) {
            loadProviderCatalog()
        }
        // Persisted after every reduced intent, not only on transitions.
        persistSafeCheckpoint(mutableState.value.checkpoint)
        persistPermissionDecisions()
        persistWelcomeAction()
        if (
            validatedIntent is AuthV2Intent.SelectWelcomeAction ||
            validatedIntent is AuthV2Intent.ContinueFromPermissions ||
            validatedIntent is AuthV2Intent.PermissionResult
        ) {
            // Receives the state from before reduction, so it can tell which entry step was just
            // completed.
            dispatchEntryEffect(previousState)
        }
        if (validatedIntent is AuthV2Intent.RetryProviderCatalog) {
            loadProviderCatalog(forceRefresh = true)
        }
        if (validatedIntent is AuthV2Intent.RetryBackupCatalog) {
            loadBackupCatalog()
        }
        // Restore starts only on entering BACKUP_PROGRESS. The passphrase is read from the state
        // before reduction.
        if (
            previousState.destination != AuthDestination.BACKUP_PROGRESS &&
                mutableState.value.destination == AuthDestination.BACKUP_PROGRESS
        ) {
            val selection = mutableState.value.selectedBackup
            if (selection?.source == org.elvefen.authv2.domain.AuthBackupSource.LOCAL) {
                restoreLocalBackup(
                    stableId = selection.stableId,
                    passphrase = previousState.backupPassphrase,
                )
            } else if (
                selection?.source == org.elvefen.authv2.domain.AuthBackupSource.LINK_CLOUD
            ) {
                restoreCloudBackup(selection.stableId)
            }
        }
        // Edge-triggered on entering RUNNING, so repeated intents while finalization runs do not
        // start it again.
        if (
            previousState.accountFinalizationStatus !=
                org.elvefen.authv2.domain.AuthAccountFinalizationStatus.RUNNING &&
                mutableState.value.accountFinalizationStatus ==
                    org.elvefen.authv2.domain.AuthAccountFinalizationStatus.RUNNING
        ) {
            finalizeAccountAfterBackupDecision()
        }
        // Profile finalization starts only from ConfirmProfile or FinalizeExistingProfile, even if
        // another intent moves the status to RUNNING.
        if (
            previousState.profileFinalizationStatus !=
                org.elvefen.authv2.domain.AuthProfileFinalizationStatus.RUNNING &&
                mutableState.value.profileFinalizationStatus ==
                    org.elvefen.authv2.domain.AuthProfileFinalizationStatus.RUNNING &&
                    (
                        validatedIntent is AuthV2Intent.ConfirmProfile ||
                            validatedIntent is AuthV2Intent.FinalizeExistingProfile
                    )
        ) {
            finalizeProfile(toProfileSubmission(mutableState.value))
        }
        val passkeyLoginStarted =
            (
                validatedIntent is AuthV2Intent.AttemptAutomaticPasskeyLogin ||
                    validatedIntent is AuthV2Intent.OpenPasskeyLogin
                ) &&
                mutableState.value.passkeyStatus ==
                org.elvefen.authv2.domain.AuthPasskeyStatus.PREPARING
        // retryExactCompletion depends on the status from before reduction, which the reducer has
        // already replaced with PREPARING.
        if (passkeyLoginStarted) {
            beginPasskeyAuthentication(
                retryExactCompletion =
                    requiresExactPasskeyCompletionRetry(previousState.passkeyStatus),
                automatic =
                    mutableState.value.isPasskeyLoginAutomatic,
            )
        }
        if (
            validatedIntent is AuthV2Intent.OpenGoogleLogin &&
                mutableState.value.googleStatus ==
                org.elvefen.authv2.domain.AuthGoogleStatus.AWAITING_SYSTEM_UI
        ) {
            // From these statuses, the earlier Google attempt is resumed in-process instead of
            // showing the system sign-in UI again.
            if (
                previousState.googleStatus in
                    setOf(
                        org.elvefen.authv2.domain.AuthGoogleStatus.DELIVERY_UNKNOWN,
                        org.elvefen.authv2.domain.AuthGoogleStatus.RETRYABLE_COMPLETION,
                        org.elvefen.authv2.domain.AuthGoogleStatus.RATE_LIMITED,
                    )
            ) {
                beginGoogleAuthenticationRetry()
            } else {
                effectChannel.trySend(AuthV2Effect.LaunchGoogleAuthentication)
            }
        }
        if (
            validatedIntent is AuthV2Intent.CreatePasskey &&
            mutableState.value.passkeyStatus ==
                org.elvefen.authv2.domain.AuthPasskeyStatus.PREPARING
        ) {
            beginPasskeyRegistration(
                retryExactCompletion =
                    requiresExactPasskeyCompletionRetry(previousState.passkeyStatus),
            )
        }
        if (
            validatedIntent is AuthV2Intent.LinkGoogle &&
                previousState.destination == AuthDestination.GOOGLE_LINK
        ) {
            effectChannel.trySend(AuthV2Effect.LaunchGoogleLinkAuthentication)
        }
        if (
            previousState.destination != AuthDestination.BACKUP_SOURCE &&
                mutableState.value.destination == AuthDestination.BACKUP_SOURCE
        ) {
            loadBackupCatalog()
        }
        // Only one branch of this chain runs. Leaving OTP stops the timer only when neither
        // verification nor resend was started by this intent.
        if (
            (validatedIntent is AuthV2Intent.SubmitOtp || shouldAutoVerify) &&
                mutableState.value.otpEntry.status == OtpEntryStatus.VERIFYING
        ) {
            verifyOtp()
        } else if (
            validatedIntent is AuthV2Intent.ResendOtp &&
                mutableState.value.otpEntry.isResending
        ) {
            prepareOtpRequest(isResend = true)
        } else if (
            previousState.destination == AuthDestination.OTP &&
                mutableState.value.destination != AuthDestination.OTP
        ) {
            stopOtpTimer()
        }
    }

}
