package org.elvefen.authv2.ui

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import org.elvefen.authv2.data.AuthMethodsRepository
import org.elvefen.authv2.data.AuthV2AccountFinalizer
import org.elvefen.authv2.data.AuthV2ProfileFinalizer
import org.elvefen.authv2.data.CloudBackupGateway
import org.elvefen.authv2.data.FederatedAuthenticationGateway
import org.elvefen.authv2.data.LocalBackupGateway
import org.elvefen.authv2.data.OtpAuthGateway
import org.elvefen.authv2.data.OtpProviderCatalogGateway
import org.elvefen.authv2.data.OtpProviderCatalogSessionCache
import org.elvefen.authv2.data.OtpProviderRequestKey
import org.elvefen.authv2.data.OtpVerificationGateway
import org.elvefen.authv2.data.PasskeyAuthenticationCeremony
import org.elvefen.authv2.data.PasskeyGateway
import org.elvefen.authv2.data.PasskeyPreparationResult
import org.elvefen.authv2.data.PasskeyRegistrationCeremony
import org.elvefen.authv2.data.PhoneNumberValidator
import org.elvefen.authv2.data.PreAuthPremiumPurchaseProcessor
import org.elvefen.authv2.domain.AccountRestriction
import org.elvefen.authv2.domain.AuthBackupCatalogState
import org.elvefen.authv2.domain.AuthCheckpoint
import org.elvefen.authv2.domain.AuthDestination
import org.elvefen.authv2.domain.AuthV2Effect
import org.elvefen.authv2.domain.AuthV2EntryMode
import org.elvefen.authv2.domain.AuthV2State
import org.elvefen.authv2.domain.CountrySelection
import org.elvefen.authv2.domain.WelcomeAction
import org.elvefen.authv2.domain.initialDestination
import org.signal.core.util.logging.Log
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.elvefen.authv2.domain.AuthV2Intent
import org.elvefen.authv2.domain.AuthV2Reducer
import org.elvefen.authv2.domain.OtpEntryStatus
import android.app.Activity
import org.elvefen.authv2.data.CountryCatalog
import org.elvefen.authv2.data.PhoneNumberParseResult
import org.elvefen.authv2.domain.AuthGoogleStatus
import org.elvefen.authv2.domain.AuthPasskeyStatus
import org.elvefen.authv2.domain.OtpProviderCatalogState
import org.elvefen.authv2.domain.OtpProviderKind
import org.elvefen.authv2.domain.OtpRequestStatus
import org.elvefen.authv2.data.OtpRequestResult
import org.elvefen.authv2.data.CloudBackupRestoreEvent
import org.elvefen.authv2.data.LocalBackupRestoreEvent
import org.elvefen.authv2.data.AuthV2AccountFinalizationResult
import org.elvefen.authv2.data.OtpVerificationResult
import org.elvefen.authv2.domain.PremiumPurchaseUiStatus
import java.util.concurrent.CancellationException
import org.elvefen.authv2.data.LocalBackupDirectoryResult
import org.elvefen.authv2.data.LocalBackupInspectionResult
import org.elvefen.authv2.domain.AuthBackupError
import kotlinx.coroutines.async
import org.elvefen.authv2.data.PasskeyAuthenticationResult
import org.elvefen.authv2.data.AuthMethodsResult
import org.elvefen.authv2.data.FederatedAuthenticationResult
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos
import kotlinx.coroutines.delay
import org.elvefen.authv2.data.PasskeyRegistrationResult
import org.elvefen.authv2.data.AuthV2AccountResumeState
import org.elvefen.authv2.domain.AuthMethodsDiscoveryStatus
import org.elvefen.authv2.domain.AuthV2ResumeStage
import org.elvefen.authv2.data.AuthV2ProfileAvatarSubmission
import org.elvefen.authv2.data.AuthV2ProfileFinalizationResult
import org.elvefen.authv2.data.AuthV2ProfileSubmission
import org.elvefen.authv2.data.CloudBackupInspectionResult
import org.elvefen.authv2.domain.AuthAccountFinalizationStatus
import org.elvefen.authv2.domain.AuthBackupDescriptor
import org.elvefen.authv2.domain.AuthBackupSource
import org.elvefen.authv2.domain.AuthProfileAvatar
import org.elvefen.authv2.domain.AuthProfileFinalizationStatus
import java.util.Locale
import org.elvefen.authv2.data.OtpProviderCatalogResult
import org.elvefen.authv2.domain.AuthBackupRestorePhase
import org.elvefen.authv2.domain.AuthPermission
import org.elvefen.authv2.domain.PermissionDecision
import org.elvefen.authv2.domain.restorableWithoutSensitiveStorage
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import org.elvefen.authv2.data.PreAuthPremiumProcessorEffect
import org.elvefen.authv2.data.PreAuthPremiumProcessorState
import org.elvefen.authv2.data.PreAuthPremiumRecoveryReason

/**
 * Many collaborators are optional. For several of them, a null value makes the path that needs it
 * report an unavailable or failed status through the reducer instead of throwing; others, such as
 * the premium processor or the cloud gateway during catalog loading, are simply skipped. Passing
 * an accountFinalizer changes startup: init then restores the bootstrap session before the phone
 * screen is prepared, and premium foreground reconciliation is held back until that restore finds
 * no session.
 */
internal class AuthCoordinatorViewModel(
  private val savedStateHandle: SavedStateHandle,
  private val providerCatalogGateway: OtpProviderCatalogGateway,
  private val otpAuthGateway: OtpAuthGateway? = null,
  private val otpVerificationGateway: OtpVerificationGateway? = null,
  private val passkeyGateway: PasskeyGateway? = null,
  private val federatedAuthenticationGateway: FederatedAuthenticationGateway? = null,
  private val authMethodsRepository: AuthMethodsRepository? = null,
  private val accountFinalizer: AuthV2AccountFinalizer? = null,
  private val profileFinalizer: AuthV2ProfileFinalizer? = null,
  private val premiumPurchaseProcessor: PreAuthPremiumPurchaseProcessor? = null,
  private val localBackupGateway: LocalBackupGateway,
  private val cloudBackupGateway: CloudBackupGateway? = null,
  private val phoneNumberValidator: PhoneNumberValidator,
  initialCountry: CountrySelection,
  entryMode: AuthV2EntryMode = AuthV2EntryMode.NEW_REGISTRATION,
  private val isPasskeySupported: Boolean = false,
  private val passkeyDisplayName: String = "Android",
  private val passkeyE164Hint: String? = null,
  initialNationalNumber: String = "",
  initialDestination: AuthDestination? = null,
  private val providerCatalogCache: OtpProviderCatalogSessionCache = OtpProviderCatalogSessionCache()
) : ViewModel() {

  /**
   * A checkpoint saved in SavedStateHandle wins over the entry mode, so a recreated view model
   * resumes where the flow was. Without one, a new registration starts at STARTED and a
   * re-registration at PERMISSIONS_REVIEWED. savedCheckpoint returns null for a missing or
   * unrecognised name, which also falls back to the entry-mode default.
   */
  private val initialCheckpoint: AuthCheckpoint = savedCheckpoint()
    ?: when (entryMode) {
      AuthV2EntryMode.NEW_REGISTRATION -> AuthCheckpoint.STARTED
      AuthV2EntryMode.RE_REGISTRATION -> AuthCheckpoint.PERMISSIONS_REVIEWED
    }

  /**
   * Normalized with the same validator call that onIntent applies to ChangeNationalNumber, so a
   * prefilled number and a typed one are held in state in the same form.
   */
  private val normalizedInitialNationalNumber: String = phoneNumberValidator.normalizeInput(initialCountry, initialNationalNumber)

  /**
   * A saved welcome action is restored only when the restored checkpoint is WELCOME_ACCEPTED; at
   * any other checkpoint the state starts with no pending action even if one was saved.
   */
  private val initialWelcomeAction: WelcomeAction? = if (initialCheckpoint == AuthCheckpoint.WELCOME_ACCEPTED) {
    savedWelcomeAction()
  } else {
    null
  }

  /**
   * Non-null when a blocked-account result was persisted before recreation. It forces the
   * ACCOUNT_BLOCKED destination below and makes init skip the bootstrap restore, the catalog load
   * and the passkey prefetch.
   */
  private val initialAccountRestriction: AccountRestriction? = savedAccountRestriction()

  /**
   * Destination precedence: a restored restriction gives ACCOUNT_BLOCKED, otherwise an explicit
   * initialDestination, otherwise the checkpoint's own initial destination. Automatic passkey
   * login is armed for a supported new registration unless the saved attempted flag is true; a
   * missing flag reads as null and still arms it.
   */
  private val mutableState = MutableStateFlow(
    AuthV2State(
      checkpoint = initialCheckpoint,
      destination = if (initialAccountRestriction != null) AuthDestination.ACCOUNT_BLOCKED else initialDestination ?: initialCheckpoint.initialDestination(),
      entryMode = entryMode,
      isPasskeySupported = isPasskeySupported,
      shouldLaunchAutomaticPasskeyLogin = entryMode == AuthV2EntryMode.NEW_REGISTRATION && isPasskeySupported && savedStateHandle.get<Boolean>(KEY_AUTOMATIC_PASSKEY_LOGIN_ATTEMPTED) != true,
      pendingWelcomeAction = initialWelcomeAction,
      notificationPermission = savedPermission(KEY_NOTIFICATION_PERMISSION),
      contactsPermission = savedPermission(KEY_CONTACTS_PERMISSION),
      country = initialCountry,
      nationalNumber = normalizedInitialNationalNumber,
      accountRestriction = initialAccountRestriction
    )
  )

  /**
   * Effects are one-shot UI commands. With BUFFERED capacity, effects sent while nobody collects
   * wait in the buffer, and trySend reports failure instead of suspending when the buffer is full;
   * prepareOtpRequest relies on that failure to fall back to a direct request.
   */
  private val effectChannel = Channel<AuthV2Effect>(capacity = Channel.BUFFERED)

  val state: StateFlow<AuthV2State> = mutableState.asStateFlow()

  /**
   * receiveAsFlow hands each effect to a single collector, so a second collector would split the
   * effects rather than both seeing them; collect it from one place.
   */
  val effects: Flow<AuthV2Effect> = effectChannel.receiveAsFlow()

  /**
   * The running catalog fetch. loadProviderCatalog cancels it when a newer request starts, and
   * clears it in its finally block only if no newer request has replaced it.
   */
  private var providerCatalogJob: Job? = null

  private var accountFinalizationJob: Job? = null

  private var profileFinalizationJob: Job? = null

  /**
   * Region key of the in-flight catalog fetch. A repeat non-forced call for the same region
   * compares against it and joins the running fetch instead of restarting it.
   */
  private var activeProviderRequestKey: OtpProviderRequestKey? = null

  /**
   * Incremented for each catalog fetch that starts. A finished fetch applies its result and clears
   * the job fields only if this still equals the generation it captured, which discards answers
   * overtaken by a newer request.
   */
  private var providerRequestGeneration: Long = 0L

  private var authMethodsDiscoveryJob: Job? = null

  /**
   * Deferred preparation started by prefetchAutomaticPasskeyAuthentication.
   * preparePasskeyAuthentication takes it and sets this back to null, so one prefetch serves at
   * most one login attempt.
   */
  private var automaticPasskeyPrefetch: Deferred<PasskeyPreparationResult<PasskeyAuthenticationCeremony>>? = null

  private var backupCatalogJob: Job? = null

  private var cloudBackupRestoreJob: Job? = null

  /**
   * Local id of the premium purchase this screen follows. It is set from processor states and by
   * updatePremiumUi, and cleared when the phone number or country changes and after the
   * post-purchase OTP request is accepted. Billing launches and retries are matched against it.
   */
  private var currentPremiumLocalId: String? = null

  private var googleJob: Job? = null

  private var localBackupInspectionJob: Job? = null

  private var localBackupRestoreJob: Job? = null

  private var otpRequestJob: Job? = null

  private var otpTimerJob: Job? = null

  private var otpVerificationJob: Job? = null

  /**
   * Held from the moment the authentication prompt is launched until the platform result arrives;
   * onPasskeyAuthenticationPlatformResult reports EXPIRED if it is gone by then.
   */
  private var passkeyAuthenticationCeremony: PasskeyAuthenticationCeremony? = null

  private var passkeyJob: Job? = null

  /**
   * The registration counterpart. beginPasskeyRegistration relaunches it while it is still usable
   * instead of preparing a new ceremony.
   */
  private var passkeyRegistrationCeremony: PasskeyRegistrationCeremony? = null

  /**
   * Null means no OTP request is waiting. Otherwise it holds the isResend flag of a request
   * deferred until the host reports the SMS retriever ready through onSmsRetrieverPrepared, and
   * while it is set prepareOtpRequest ignores further requests.
   */
  private var pendingOtpRequestAfterSmsRetriever: Boolean? = null

  /**
   * Set when a purchase reaches ActiveAwaitingOtp. It holds what the follow-up OTP request needs
   * until that request is accepted or the number or country changes.
   */
  private var pendingPremiumOtpContinuation: PremiumOtpContinuation? = null

  /**
   * Records a foreground event that arrived while the bootstrap session was restoring;
   * restoreBootstrapSession replays it once in its finally block.
   */
  private var premiumForegroundReconciliationPending: Boolean = false

  /**
   * Starts true when there is no account finalizer. Otherwise it stays false until the bootstrap
   * restore finds no verified session and no finalized existing profile; onHostForeground and the
   * replay check it before asking the processor to reconcile.
   */
  private var isPreAuthPremiumReconciliationAllowed: Boolean = accountFinalizer == null
  private var premiumStateJob: Job? = null
  private var premiumEffectsJob: Job? = null

  /**
   * Startup branches three ways. A restored restriction leaves the blocked screen as it is. An
   * account finalizer means a verified session may exist and must be restored first. Otherwise the
   * phone screen and the passkey prefetch start right away.
   */
  init {
    // Processor states and effects are collected in viewModelScope for the whole life of the view
    // model, starting before any other startup work.
    premiumPurchaseProcessor?.let(::observePremiumPurchaseProcessor)
    if (initialAccountRestriction != null) {
      Log.i(OTP_LOG_TAG, "Restored ephemeral Auth V2 account restriction")
    } else if (accountFinalizer != null) {
      restoreBootstrapSession()
    } else {
      initializePhoneScreenIfNeeded()
      prefetchAutomaticPasskeyAuthentication()
    }
    // Starting on the backup source screen needs the backup catalog right away.
    if (mutableState.value.destination == AuthDestination.BACKUP_SOURCE) {
      // The Loading state is set synchronously before the fetch starts, so the screen shows
      // loading until loadBackupCatalog applies its result, which it does only while the
      // destination is still BACKUP_SOURCE.
      mutableState.value = mutableState.value.copy(
        backupCatalog = AuthBackupCatalogState.Loading
      )
      loadBackupCatalog()
    }
  }

    // Routes an intent through the reducer and starts the follow-up work it triggers.
    fun onIntent(intent: AuthV2Intent) {
        // Intents arriving while the bootstrap session is being restored are dropped, not queued;
        // they are not replayed once restoring ends.
        if (mutableState.value.isBootstrapSessionRestoring) {
            return
        }
        // A re-registration cannot leave through Finish; the intent is ignored without reaching
        // the reducer.
        if (
            intent is AuthV2Intent.Finish &&
                mutableState.value.entryMode == AuthV2EntryMode.RE_REGISTRATION
        ) {
            return
        }
        // Finish bypasses the reducer and state persistence and only emits the Finish effect.
        if (intent is AuthV2Intent.Finish) {
            effectChannel.trySend(AuthV2Effect.Finish)
            return
        }
        // Picker effects are emitted before the reducer runs, and the intent still goes through
        // the reducer afterwards. An inspection already in progress suppresses the local backup
        // picker, and a directory configuration in progress suppresses the directory picker.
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
            // The gateway is told about the skip before the reducer sees the intent.
            localBackupGateway.skipFutureBackupConfiguration()
        }
        // Back is handled in three steps. In a re-registration it is swallowed on screens where
        // leaving is blocked. Leaving the passkey creation screen abandons the registration
        // ceremony. From the screens where backExitsAuth is true it finishes the flow without
        // reducing. Other cases fall through to the reducer.
        if (intent is AuthV2Intent.Back) {
            val currentState = mutableState.value
            if (currentState.blocksReRegistrationExit()) {
                return
            }
            if (currentState.destination == AuthDestination.PASSKEY_CREATE) {
                clearPasskeyRegistrationFlow()
            }
            if (currentState.backExitsAuth()) {
                effectChannel.trySend(AuthV2Effect.Finish)
                return
            }
        }
        // Snapshot taken before the reducer runs; the checks below detect transitions by comparing
        // it with the reduced state. Later checks read mutableState.value again because earlier
        // steps in this method may already have changed it.
        val previousState = mutableState.value
        if (
            intent is AuthV2Intent.AttemptAutomaticPasskeyLogin ||
                intent is AuthV2Intent.OpenPasskeyLogin
        ) {
            // Marks the automatic login as attempted, using the same key that the initial state
            // reads, so a recreated view model does not arm the automatic login again.
            savedStateHandle["auth_v2_automatic_passkey_login_attempted"] = true
        }
        // Only ChangeNationalNumber is rewritten: the value is normalized for the currently
        // selected country before the reducer stores it.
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
        // A purchase starts only on the transition the reducer makes from a visible
        // premium-required sheet to STARTING. The phone and the selected provider id come from the
        // state before the intent and are passed as the purchase arguments; if either is missing,
        // no purchase is started.
        val buyingPremium =
            validatedIntent is AuthV2Intent.BuyPremium &&
                previousState.isPremiumRequiredSheetVisible &&
                mutableState.value.premiumPurchaseStatus ==
                org.elvefen.authv2.domain.PremiumPurchaseUiStatus.STARTING
        if (buyingPremium) {
            val phone = previousState.confirmedE164
            val productId = previousState.selectedProviderId
            if (phone != null && productId != null) {
                premiumPurchaseProcessor?.startPurchase(phone, productId)
            }
        }
        // A retry needs a purchase this screen is tracking; without a local id the intent only
        // reaches the reducer.
        if (
            validatedIntent is AuthV2Intent.RetryPremiumPurchase &&
                currentPremiumLocalId != null
        ) {
            premiumPurchaseProcessor?.retry(currentPremiumLocalId!!)
        }
        // Re-runs just the OTP request after an active purchase, and only when the prior status
        // was ACTIVE_AWAITING_OTP_RETRY and a continuation is still held; the purchase itself is
        // not started again.
        if (
            validatedIntent is AuthV2Intent.RetryOtpAfterPremiumActivation &&
                previousState.premiumPurchaseStatus ==
                    org.elvefen.authv2.domain.PremiumPurchaseUiStatus.ACTIVE_AWAITING_OTP_RETRY &&
                pendingPremiumOtpContinuation != null
        ) {
            Log.i("AuthV2Otp", "Retrying only the post-Premium OTP request; purchase remains active")
            continueOtpAfterPremiumActivation()
        }
        // Skipping creation cancels the registration job and abandons its ceremony.
        if (validatedIntent is AuthV2Intent.SkipPasskeyCreation) {
            clearPasskeyRegistrationFlow()
        }
        // Skipping a credential offer or going back may close the last pending offer; in that case
        // an existing account that is ready goes straight to the main screen.
        if (
            validatedIntent is AuthV2Intent.SkipPasskeyCreation ||
                validatedIntent is AuthV2Intent.SkipGoogleLink ||
                validatedIntent is AuthV2Intent.Back
        ) {
            openMainAfterLastCredentialOffer(previousState, mutableState.value)
        }
        // Dismissing the error cancels the passkey job and drops the held ceremony, so neither an
        // in-flight completion nor the old ceremony outlives the dismissal.
        if (validatedIntent is AuthV2Intent.DismissPasskeyLoginError) {
            passkeyJob?.cancel()
            passkeyJob = null
            passkeyAuthenticationCeremony = null
        }
        // On the link screen the error is cleared at once. Elsewhere the gateway first abandons
        // the pending federated authentication and the status returns to IDLE afterwards; the job
        // is stored in googleJob, so a new submission and onHostRecreated see it as active.
        if (validatedIntent is AuthV2Intent.DismissGoogleLoginError) {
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
        // Editing the phone from the OTP screen cancels verification and clears the pending
        // verification journal in the background. A failure to clear is only logged; cancellation
        // is rethrown so the coroutine still ends as cancelled.
        if (validatedIntent is AuthV2Intent.EditPhone &&
            previousState.destination == AuthDestination.OTP
        ) {
            otpVerificationJob?.cancel()
            otpVerificationJob = null
            viewModelScope.launch {
                try {
                    otpVerificationGateway?.abandonPendingVerification()
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Throwable) {
                    Log.w("AuthV2Otp", "Unable to clear the pending Auth V2 verification journal", error)
                }
            }
        }
        // Auto-submit fires once, on the edit that completes the code. Example: with five digits
        // entered, typing a sixth gives previous incomplete and new complete, so SubmitOtp is
        // reduced. Replacing a digit in an already complete code does not resubmit, and nothing
        // fires while a verification is running.
        val shouldAutoVerify =
            validatedIntent is AuthV2Intent.ChangeOtpCode &&
                previousState.destination == AuthDestination.OTP &&
                previousState.otpEntry.status != OtpEntryStatus.VERIFYING &&
                !previousState.otpEntry.isCodeComplete &&
                mutableState.value.otpEntry.isCodeComplete
        if (shouldAutoVerify) {
            mutableState.value =
                AuthV2Reducer.reduce(
                    state = mutableState.value,
                    intent = AuthV2Intent.SubmitOtp,
                )
        }
        // A confirmed phone requests an OTP only when the provider selected before the intent is
        // in a ready catalog and the reducer moved to REQUESTING. Without an OTP gateway the
        // request fails at once as PROTOCOL_FAILURE.
        if (
            validatedIntent is AuthV2Intent.ConfirmPhone &&
                previousState.canRequestOtpForSelection() &&
                mutableState.value.otpRequestStatus ==
                    org.elvefen.authv2.domain.OtpRequestStatus.REQUESTING
        ) {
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
        // A new number or country invalidates the premium purchase this screen followed; the input
        // is then normalized and parsed again.
        if (
            validatedIntent is AuthV2Intent.ChangeNationalNumber ||
                validatedIntent is AuthV2Intent.SelectCountry
        ) {
            currentPremiumLocalId = null
            pendingPremiumOtpContinuation = null
            refreshPhoneInputState()
        }
        // The catalog is reloaded when the country changes or the phone screen is entered from
        // elsewhere. A session-cache hit in loadProviderCatalog lets a return visit apply the
        // cached catalog without a fetch.
        if (
                validatedIntent is AuthV2Intent.SelectCountry ||
                    (
                        previousState.destination != AuthDestination.PHONE &&
                            mutableState.value.destination == AuthDestination.PHONE
                    )
            ) {
            loadProviderCatalog()
        }
        // Persistence runs after every intent that reaches the reducer, so the checkpoint,
        // permission decisions and welcome action in SavedStateHandle follow the latest state.
        persistSafeCheckpoint(mutableState.value.checkpoint)
        persistPermissionDecisions()
        persistWelcomeAction()
        // System permission prompts and the transfer launch are dispatched only after these three
        // intents.
        if (
            validatedIntent is AuthV2Intent.SelectWelcomeAction ||
            validatedIntent is AuthV2Intent.ContinueFromPermissions ||
            validatedIntent is AuthV2Intent.PermissionResult
        ) {
            dispatchEntryEffect(previousState)
        }
        // A catalog retry forces a refresh, which drops the session-cache entry before fetching.
        if (validatedIntent is AuthV2Intent.RetryProviderCatalog) {
            loadProviderCatalog(forceRefresh = true)
        }
        if (validatedIntent is AuthV2Intent.RetryBackupCatalog) {
            loadBackupCatalog()
        }
        // Entering BACKUP_PROGRESS starts the restore for the selected source, with the passphrase
        // read from the state before the transition. A selection with another source, or no
        // selection, starts nothing here.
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
        // Account finalization starts on the transition into RUNNING, not while it stays RUNNING,
        // so repeated intents do not restart it; finalizeAccountAfterBackupDecision also ignores
        // calls while its job is active.
        if (
            previousState.accountFinalizationStatus !=
                org.elvefen.authv2.domain.AuthAccountFinalizationStatus.RUNNING &&
                mutableState.value.accountFinalizationStatus ==
                    org.elvefen.authv2.domain.AuthAccountFinalizationStatus.RUNNING
        ) {
            finalizeAccountAfterBackupDecision()
        }
        // Profile finalization is started here only for ConfirmProfile and
        // FinalizeExistingProfile; the bootstrap resume path and finalizeExistingProfileIfReady
        // start it themselves.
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
            finalizeProfile(mutableState.value.toProfileSubmission())
        }
        // A passkey login starts when the reducer moved to PREPARING. If the status before was
        // DELIVERY_UNKNOWN or RETRYABLE_COMPLETION, the earlier completion is retried instead of
        // preparing a new ceremony.
        val passkeyLoginStarted =
            (
                validatedIntent is AuthV2Intent.AttemptAutomaticPasskeyLogin ||
                    validatedIntent is AuthV2Intent.OpenPasskeyLogin
                ) &&
                mutableState.value.passkeyStatus ==
                org.elvefen.authv2.domain.AuthPasskeyStatus.PREPARING
        if (passkeyLoginStarted) {
            beginPasskeyAuthentication(
                retryExactCompletion =
                    requiresExactPasskeyCompletionRetry(previousState.passkeyStatus),
                originatedAutomatically =
                    mutableState.value.isPasskeyLoginAutomatic,
            )
        }
        // After DELIVERY_UNKNOWN, RETRYABLE_COMPLETION or RATE_LIMITED, the Google completion is
        // retried through the gateway without launching system UI; otherwise the host is asked to
        // launch the Google sign-in UI.
        if (
            validatedIntent is AuthV2Intent.OpenGoogleLogin &&
                mutableState.value.googleStatus ==
                org.elvefen.authv2.domain.AuthGoogleStatus.AWAITING_SYSTEM_UI
        ) {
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
        // Passkey creation follows the same rule: PREPARING starts it, and a previous retryable
        // completion status retries the earlier registration completion.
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
        // Linking emits the launch effect only when the intent was sent from the link screen.
        if (
            validatedIntent is AuthV2Intent.LinkGoogle &&
                previousState.destination == AuthDestination.GOOGLE_LINK
        ) {
            effectChannel.trySend(AuthV2Effect.LaunchGoogleLinkAuthentication)
        }
        // Entering the backup source screen by any intent loads the backup catalog.
        if (
            previousState.destination != AuthDestination.BACKUP_SOURCE &&
                mutableState.value.destination == AuthDestination.BACKUP_SOURCE
        ) {
            loadBackupCatalog()
        }
        // At most one of these runs: verification for an explicit or automatic submit that the
        // reducer accepted, a resend the reducer marked as resending, or stopping the countdown
        // when the OTP screen is left.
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

    /**
     * If the host is recreated while a Google or passkey system UI is in flight (or a Google
     * submission has no running job), reset that status to idle so the screen does not stay
     * disabled. The in-flight passkey job and ceremonies are dropped.
     */
    internal fun onHostRecreated() {
        if (
            mutableState.value.googleStatus == AuthGoogleStatus.AWAITING_SYSTEM_UI ||
            (mutableState.value.destination == AuthDestination.GOOGLE_LINK &&
                mutableState.value.googleStatus == AuthGoogleStatus.SUBMITTING &&
                googleJob?.isActive != true)
        ) {
            mutableState.value = AuthV2Reducer.reduce(
                mutableState.value,
                AuthV2Intent.GoogleAuthenticationFailed(status = AuthGoogleStatus.IDLE),
            )
        }
        // The job and both ceremonies are dropped first. Only the phone and passkey creation
        // screens have their status reset; on other destinations the status stays
        // AWAITING_SYSTEM_UI.
        if (mutableState.value.passkeyStatus == AuthPasskeyStatus.AWAITING_SYSTEM_UI) {
            passkeyJob?.cancel()
            passkeyJob = null
            passkeyAuthenticationCeremony = null
            passkeyRegistrationCeremony = null
            mutableState.value = when (mutableState.value.destination) {
                AuthDestination.PHONE -> AuthV2Reducer.reduce(
                    mutableState.value,
                    AuthV2Intent.PasskeyAuthenticationFailed(status = AuthPasskeyStatus.IDLE),
                )
                AuthDestination.PASSKEY_CREATE -> AuthV2Reducer.reduce(
                    mutableState.value,
                    AuthV2Intent.PasskeyCreationFailed(status = AuthPasskeyStatus.IDLE),
                )
                else -> mutableState.value
            }
        }
    }

    /**
     * Forwards the foreground event to the premium purchase processor, or defers it while the
     * bootstrap session is still being restored.
     */
    fun onHostForeground() { if (mutableState.value.isBootstrapSessionRestoring) premiumForegroundReconciliationPending = true else if (isPreAuthPremiumReconciliationAllowed) premiumPurchaseProcessor?.onForeground() }

    /**
     * Launches billing only for the purchase this screen tracks while it awaits Google Play; a
     * stale local id or a call in another status is ignored.
     */
    fun launchPremiumBilling(activity: Activity, localId: String) { if (currentPremiumLocalId == localId && mutableState.value.premiumPurchaseStatus == PremiumPurchaseUiStatus.AWAITING_GOOGLE_PLAY) premiumPurchaseProcessor?.launchGooglePlay(activity, localId) }

    /**
     * Records the local id before reducing, so later billing launches and retries match this
     * purchase.
     */
    private fun updatePremiumUi(localId: String, status: PremiumPurchaseUiStatus, localizedPrice: String? = null) {
        currentPremiumLocalId = localId
        mutableState.value = AuthV2Reducer.reduce(
            mutableState.value,
            AuthV2Intent.PremiumPurchaseStateChanged(status = status, localizedPrice = localizedPrice),
        )
    }

    /**
     * The continuation is accepted only for the confirmed number on the phone screen. PROCESSING
     * is set by copy rather than through the reducer, and the OTP request is then attempted right
     * away.
     */
    private fun beginOtpAfterPremiumActivation(localId: String, phoneE164: String, otpProviderId: String) {
        val current = mutableState.value
        if (current.confirmedE164 != phoneE164 || current.destination != AuthDestination.PHONE) return
        pendingPremiumOtpContinuation = PremiumOtpContinuation(localId, phoneE164, otpProviderId)
        mutableState.value = current.copy(premiumPurchaseStatus = PremiumPurchaseUiStatus.PROCESSING)
        continueOtpAfterPremiumActivation()
    }

    /**
     * Needs a ready catalog to find the provider chosen before the purchase. Without one it marks
     * the catalog Loading and fetches it, forcing a refresh only after an Unavailable result;
     * loadProviderCatalog calls back here when a catalog arrives, which resumes this method.
     */
    private fun continueOtpAfterPremiumActivation() {
        val pending = pendingPremiumOtpContinuation ?: return
        val current = mutableState.value
        if (current.confirmedE164 != pending.phoneE164 || current.destination != AuthDestination.PHONE) return
        val catalog = current.providerCatalog as? OtpProviderCatalogState.Ready
        if (catalog == null) {
            mutableState.value = current.copy(
                premiumPurchaseStatus = PremiumPurchaseUiStatus.PROCESSING,
                providerCatalog = OtpProviderCatalogState.Loading,
            )
            loadProviderCatalog(forceRefresh = current.providerCatalog == OtpProviderCatalogState.Unavailable)
            return
        }
        val option = catalog.catalog.options.firstOrNull { candidate -> candidate.id == pending.otpProviderId }
        if (option == null) {
            // The provider selected before purchase is not in the catalog: keep the pending
            // continuation and do not substitute another provider.
            val waiting = mutableState.value.copy(
                premiumPurchaseStatus = PremiumPurchaseUiStatus.ACTIVE_AWAITING_OTP_RETRY,
                otpRequestStatus = OtpRequestStatus.PROVIDER_UNAVAILABLE,
            )
            mutableState.value = waiting
            return
        }
        // The reducer selects the provider. requestOtp then re-checks that the phone screen is in
        // REQUESTING, so the request goes out only if the reducer's handling of
        // PremiumOtpProviderReady set that status.
        mutableState.value = AuthV2Reducer.reduce(
            mutableState.value,
            AuthV2Intent.PremiumOtpProviderReady(option.id),
        )
        prepareOtpRequest(isResend = false)
    }

    /**
     * Returns whether a premium state may be shown for this number. A different confirmed number
     * refuses it; the same number only brings the flow back to the phone screen. With no confirmed
     * number, the E.164 value is split into country and national number, normalized and parsed,
     * and accepted only if parsing gives back the same E.164; the catalog is then reset to
     * NotRequested.
     */
    private fun restorePremiumPhoneIfNeeded(phoneE164: String): Boolean {
        val current = mutableState.value
        if (current.confirmedE164 != null && current.confirmedE164 != phoneE164) return false
        if (current.confirmedE164 == phoneE164) {
            if (current.destination != AuthDestination.PHONE) {
                mutableState.value = current.copy(
                    checkpoint = AuthCheckpoint.PHONE_ENTERED,
                    destination = AuthDestination.PHONE,
                    isPhoneConfirmationVisible = false,
                )
            }
            return true
        }
        val country = CountryCatalog.fromE164(phoneE164) ?: return false
        val national = phoneNumberValidator.normalizeInput(country.country, country.nationalNumber)
        val result = phoneNumberValidator.parsePossibleNumber(country.country, national) as? PhoneNumberParseResult.Possible ?: return false
        if (result.e164 != phoneE164) return false
        mutableState.value = current.copy(
            checkpoint = AuthCheckpoint.PHONE_ENTERED,
            destination = AuthDestination.PHONE,
            country = country.country,
            nationalNumber = national,
            confirmedE164 = result.e164,
            confirmedDisplayNumber = result.internationalDisplay,
            isPhoneConfirmationVisible = false,
            providerCatalog = OtpProviderCatalogState.NotRequested,
            selectedProviderId = null,
            otpRequestStatus = OtpRequestStatus.IDLE,
        )
        return true
    }

    /**
     * Ignored while a request job runs or an SMS-retriever wait is pending. For an SMS provider
     * the request waits for onSmsRetrieverPrepared; if the StartSmsRetriever effect cannot be
     * queued, the wait is cancelled and the request is sent without the retriever.
     */
    private fun prepareOtpRequest(isResend: Boolean) {
        if (otpRequestJob?.isActive == true || pendingOtpRequestAfterSmsRetriever != null) return
        if (selectedProviderUsesSms(mutableState.value)) {
            pendingOtpRequestAfterSmsRetriever = isResend
            if (effectChannel.trySend(AuthV2Effect.StartSmsRetriever).isFailure) {
                pendingOtpRequestAfterSmsRetriever = null
                requestOtp(isResend)
            }
        } else {
            requestOtp(isResend = isResend)
        }
    }

    /**
     * False when the catalog is not ready or the selected id is not among its options.
     */
    private fun selectedProviderUsesSms(state: AuthV2State): Boolean {
        val catalog = (state.providerCatalog as? OtpProviderCatalogState.Ready)?.catalog ?: return false
        return catalog.options.firstOrNull { provider -> provider.id == state.selectedProviderId }
            ?.provider == OtpProviderKind.SMS
    }

    /**
     * Consumes the deferred request once; a second call, or a call with no pending request, does
     * nothing.
     */
    fun onSmsRetrieverPrepared() {
        val isResend = pendingOtpRequestAfterSmsRetriever ?: return
        pendingOtpRequestAfterSmsRetriever = null
        requestOtp(isResend = isResend)
    }

    /**
     * Re-validates at send time. A resend needs the OTP screen in resending state, a first request
     * needs the phone screen in REQUESTING, and both need a confirmed number and a selected
     * provider in a ready catalog. A missing piece returns silently.
     */
    private fun requestOtp(isResend: Boolean) {
        val gateway = otpAuthGateway ?: return
        if (otpRequestJob?.isActive == true) return
        val current = mutableState.value
        val shouldStart = if (isResend) {
            current.destination == AuthDestination.OTP && current.otpEntry.isResending
        } else {
            current.destination == AuthDestination.PHONE && current.otpRequestStatus == OtpRequestStatus.REQUESTING
        }
        if (!shouldStart) return
        val phone = current.confirmedE164 ?: return
        val providerState = current.providerCatalog as? OtpProviderCatalogState.Ready ?: return
        val provider = providerState.catalog.options.firstOrNull { provider ->
            provider.id == current.selectedProviderId
        } ?: return
        otpRequestJob = viewModelScope.launch {
            val result = gateway.requestOtp(phone, provider.provider)
            val latest = mutableState.value
            // Drop the result if the number or provider changed while the request was in flight.
            if (latest.confirmedE164 != phone || latest.selectedProviderId != provider.id) {
                return@launch
            }
            // Accepted and DeliveryUnknown both open the OTP screen, the latter flagged as
            // delivery unknown. Blocked moves to the blocked screen, and the other outcomes become
            // request statuses, with the retry delay carried only for RateLimited.
            when (result) {
                OtpRequestResult.Accepted -> replacePendingVerificationAndOpenOtp(isResend, deliveryUnknown = false)
                OtpRequestResult.DeliveryUnknown -> replacePendingVerificationAndOpenOtp(isResend, deliveryUnknown = true)
                OtpRequestResult.NetworkUnavailable -> onOtpRequestFailed(isResend, OtpRequestStatus.NETWORK_UNAVAILABLE)
                is OtpRequestResult.Blocked -> onAccountBlocked(latest, result.restriction)
                is OtpRequestResult.RateLimited -> onOtpRequestFailed(
                    isResend = isResend,
                    requestStatus = OtpRequestStatus.RATE_LIMITED,
                    retryAfterSeconds = result.retryAfterSeconds
                )
                OtpRequestResult.PremiumRequired -> onOtpRequestFailed(isResend, OtpRequestStatus.PREMIUM_REQUIRED)
                OtpRequestResult.ProviderUnavailable -> onOtpRequestFailed(isResend, OtpRequestStatus.PROVIDER_UNAVAILABLE)
                OtpRequestResult.DependencyUnavailable -> onOtpRequestFailed(isResend, OtpRequestStatus.SERVICE_UNAVAILABLE)
                OtpRequestResult.Disabled -> onOtpRequestFailed(isResend, OtpRequestStatus.DISABLED)
                OtpRequestResult.Rejected -> onOtpRequestFailed(isResend, OtpRequestStatus.REJECTED)
                OtpRequestResult.ProtocolFailure -> onOtpRequestFailed(isResend, OtpRequestStatus.PROTOCOL_FAILURE)
            }
        }
    }

  fun onLocalBackupUriSelected(uri: String) {
    // Accepted only on the backup source screen. A running inspection is cancelled, so the result
    // shown belongs to the most recently selected file.
    if (mutableState.value.destination != AuthDestination.BACKUP_SOURCE) {
      return
    }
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
    // Ignored unless the state requires a backup directory. Configuration runs without a tracked
    // job, so a second selection runs alongside the first and each result is reduced as it
    // finishes.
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
    // True when the selected provider id matches an option in a ready catalog.
    val catalog = providerCatalog as? OtpProviderCatalogState.Ready ?: return false
    return catalog.catalog.options.any { it.id == selectedProviderId }
  }

  internal suspend fun replacePendingVerificationAndOpenOtp(
    isResend: Boolean,
    deliveryUnknown: Boolean
  ) {
    // Clears the journal of any earlier verification before the OTP screen opens for the new code.
    // If clearing fails, the request is reported as PROTOCOL_FAILURE and the OTP screen is not
    // opened; cancellation is rethrown.
    try {
      otpVerificationGateway?.abandonPendingVerification()
    } catch (cancelled: CancellationException) {
      throw cancelled
    } catch (error: Throwable) {
      Log.w("AuthV2Otp", "Unable to clear the superseded Auth V2 verification journal", error)
      onOtpRequestFailed(isResend, OtpRequestStatus.PROTOCOL_FAILURE)
      return
    }

    Log.i("AuthV2Otp", "Cleared superseded Auth V2 verification journal for a newly requested OTP")
    onOtpRequestAccepted(isResend, deliveryUnknown)
  }

  private suspend fun onOtpRequestAccepted(isResend: Boolean, deliveryUnknown: Boolean) {
    // A first request that follows a premium purchase tells the processor the OTP was requested
    // and stops tracking the purchase; resends leave the continuation alone. Both paths then
    // restart the countdown, and a resend sets its cooldown to 60 seconds.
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
          resendAfterSeconds = 60,
          deliveryUnknown = deliveryUnknown
        )
      } else {
        AuthV2Intent.OtpRequestAccepted(deliveryUnknown = deliveryUnknown)
      }
    )
    startOtpTimer()
  }

  internal fun onOtpRequestFailed(
    isResend: Boolean,
    requestStatus: OtpRequestStatus,
    retryAfterSeconds: Long? = null
  ) {
    // Resend failures use a clamped Int delay: null gives 60, and 5,000,000,000 is cut to
    // Int.MAX_VALUE. First-request failures pass the raw Long on to the reducer.
    val retrySeconds = retryAfterSeconds?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt() ?: 60
    mutableState.value = AuthV2Reducer.reduce(
      mutableState.value,
      if (isResend) {
        AuthV2Intent.OtpResendFailed(
          rateLimited = requestStatus == OtpRequestStatus.RATE_LIMITED,
          retryAfterSeconds = retrySeconds
        )
      } else {
        AuthV2Intent.OtpRequestFailed(
          status = requestStatus,
          retryAfterSeconds = retryAfterSeconds
        )
      }
    )
    // A failed post-purchase request keeps the continuation and moves premium status to
    // ACTIVE_AWAITING_OTP_RETRY, so the OTP alone can be retried later.
    if (!isResend && pendingPremiumOtpContinuation != null) {
      mutableState.value = mutableState.value.copy(
        premiumPurchaseStatus = PremiumPurchaseUiStatus.ACTIVE_AWAITING_OTP_RETRY
      )
      Log.w(
        "AuthV2Otp",
        "Post-Premium OTP request failed with $requestStatus; awaiting OTP-only retry"
      )
    }
    // A rate-limited resend restarts the countdown so the retry delay is ticked down.
    if (isResend && requestStatus == OtpRequestStatus.RATE_LIMITED) {
      startOtpTimer()
    }
  }

  private fun verifyOtp() {
    // Requires the gateway, no running verification, a confirmed number and a six-character code.
    // The last three checks return without changing state, so the status set by the reducer stays
    // as it was.
    val gateway = otpVerificationGateway
    if (gateway == null) {
      mutableState.value = AuthV2Reducer.reduce(
        mutableState.value,
        AuthV2Intent.OtpVerificationUnavailable()
      )
      return
    }
    if (otpVerificationJob?.isActive == true) {
      return
    }

    val state = mutableState.value
    val confirmedE164 = state.confirmedE164 ?: return
    val code = state.otpEntry.code
    if (code.length != 6) {
      return
    }

    // The number and code are captured before the call and compared with the latest state after
    // it.
    otpVerificationJob = viewModelScope.launch {
      when (val result = gateway.verifyOtp(confirmedE164, code)) {
        is OtpVerificationResult.Success -> {
          // The keyboard is dismissed before the stale-result check, so a number or code changed
          // during the dismissal delay also causes the result to be dropped.
          dismissOtpKeyboardBeforeResult()
          val current = mutableState.value
          // Drop the result if the number or entered code changed while verification was in flight.
          if (current.confirmedE164 != confirmedE164 || current.otpEntry.code != code) {
            return@launch
          }

          // Success persists the checkpoint, stops the countdown and loads the backup catalog for
          // the next step.
          mutableState.value = AuthV2Reducer.reduce(
            current,
            AuthV2Intent.AuthenticationSucceeded(result.identity.profileName, result.identity.avatarUrl)
          )
          persistSafeCheckpoint(mutableState.value.checkpoint)
          stopOtpTimer()
          Log.i("AuthV2Otp", "Auth V2 OTP verification succeeded")
          loadBackupCatalog()
        }
        OtpVerificationResult.InvalidOtp -> {
          mutableState.value = AuthV2Reducer.reduce(mutableState.value, AuthV2Intent.OtpVerificationFailed(rateLimited = false))
        }
        is OtpVerificationResult.RateLimited -> {
          // The retry delay is made positive and Int-sized by toSafeRetrySeconds, and the
          // countdown restarts to tick it down.
          mutableState.value = AuthV2Reducer.reduce(
            mutableState.value,
            AuthV2Intent.OtpVerificationFailed(
              rateLimited = true,
              retryAfterSeconds = result.retryAfterSeconds.toSafeRetrySeconds()
            )
          )
          startOtpTimer()
        }
        is OtpVerificationResult.Blocked -> {
          dismissOtpKeyboardBeforeResult()
          onAccountBlocked(mutableState.value, result.restriction)
        }
        else -> {
          // Any other result is treated as verification being unavailable.
          mutableState.value = AuthV2Reducer.reduce(mutableState.value, AuthV2Intent.OtpVerificationUnavailable())
        }
      }
    }
  }

    /** Prepares a passkey ceremony unless a passkey request is already running. */
    private fun beginPasskeyAuthentication(
        retryExactCompletion: Boolean,
        originatedAutomatically: Boolean,
    ) {
        // Without a passkey gateway the login fails as UNAVAILABLE, which
        // setPasskeyAuthenticationFailure shows as IDLE for an automatic attempt.
        val gateway = passkeyGateway ?: run {
            setPasskeyAuthenticationFailure(AuthPasskeyStatus.UNAVAILABLE)
            return
        }
        val preparationJob = passkeyJob
        // A running passkey job, whether for login or registration, blocks a second start.
        if (preparationJob?.isActive == true) return
        passkeyJob = viewModelScope.launch {
            if (retryExactCompletion) {
                // A null retry result is treated as an expired ceremony.
                val success = gateway.retryAuthenticationCompletion()
                handlePasskeyAuthenticationResult(success ?: PasskeyAuthenticationResult.CeremonyExpired)
            } else {
                val preparation = preparePasskeyAuthentication(
                    gateway = gateway,
                    automatic = originatedAutomatically
                )
                when (preparation) {
                    is PasskeyPreparationResult.Ready -> {
                        // The ceremony is kept for the platform result. passkeyJob is cleared
                        // before the suspending send because onPasskeyAuthenticationPlatformResult
                        // refuses to start while a passkey job is active, and this job would
                        // otherwise still count as active while waiting on the channel.
                        passkeyAuthenticationCeremony = preparation.ceremony
                        mutableState.value = AuthV2Reducer.reduce(
                            mutableState.value,
                            AuthV2Intent.PasskeyPlatformPromptShown
                        )
                        passkeyJob = null
                        // Automatic logins ask the platform to prefer credentials that are
                        // immediately available.
                        effectChannel.send(
                            AuthV2Effect.LaunchPasskeyAuthentication(
                                requestJson = preparation.ceremony.requestJson,
                                preferImmediatelyAvailableCredentials = originatedAutomatically
                            )
                        )
                    }
                    PasskeyPreparationResult.NetworkUnavailable,
                    PasskeyPreparationResult.DependencyUnavailable -> setPasskeyAuthenticationFailure(AuthPasskeyStatus.FAILED)
                    PasskeyPreparationResult.AuthenticationRequired,
                    PasskeyPreparationResult.Disabled -> setPasskeyAuthenticationFailure(AuthPasskeyStatus.UNAVAILABLE)
                    PasskeyPreparationResult.ProtocolFailure -> setPasskeyAuthenticationFailure(AuthPasskeyStatus.FAILED)
                }
            }
        }
    }

    /** Starts preparing the automatic passkey login ahead of time, at most once. */
    private fun prefetchAutomaticPasskeyAuthentication() {
        val current = mutableState.value
        val gateway = passkeyGateway ?: return
        // Prefetch runs only for a supported new registration with automatic login still armed and
        // no prefetch already started; the phone hint from the constructor is passed to the
        // gateway.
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
        // The prefetch is taken and cleared first, so later calls prepare on their own.
        val prefetch = automaticPasskeyPrefetch
        automaticPasskeyPrefetch = null
        // An automatic attempt does not wait: with no prefetch, or one still running, it cancels
        // any unfinished prefetch and returns ProtocolFailure, which
        // setPasskeyAuthenticationFailure turns into IDLE. A manual attempt instead suspends on an
        // unfinished prefetch until it completes.
        if (automatic && prefetch?.isCompleted != true) {
            prefetch?.cancel()
            return PasskeyPreparationResult.ProtocolFailure
        }
        val previous = prefetch?.await()
        if (previous is PasskeyPreparationResult.Ready &&
            previous.ceremony.isUsable()
        ) return previous
        // An automatic attempt never reaches a new preparation: an unusable ready ceremony becomes
        // ProtocolFailure and a failed prefetch is returned as it is. Manual attempts fall through
        // to a fresh preparation.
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
        // Results are ignored unless the flow is on the phone screen.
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
                // A completion already running wins over a duplicate success. The ceremony is
                // consumed before completion starts, so it cannot be completed twice from here.
                if (passkeyJob?.isActive == true) return
                passkeyAuthenticationCeremony = null
                mutableState.value = AuthV2Reducer.reduce(
                    mutableState.value,
                    AuthV2Intent.PasskeyCompletionStarted,
                )
                passkeyJob = viewModelScope.launch {
                    handlePasskeyAuthenticationResult(
                        gateway.completeAuthentication(
                            ceremony = ceremony,
                            platformResponseJson = result.responseJson,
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
                        existingProfileName = result.identity.profileName,
                        existingAvatarUrl = result.identity.avatarUrl,
                    ),
                )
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
        // An automatic login fails silently: the status becomes IDLE whatever the cause. Example:
        // an automatic attempt that hits RATE_LIMITED shows IDLE, while a manual one shows
        // RATE_LIMITED.
        val platformStatus =
            if (mutableState.value.isPasskeyLoginAutomatic) AuthPasskeyStatus.IDLE else status
        mutableState.value = AuthV2Reducer.reduce(
            mutableState.value,
            AuthV2Intent.PasskeyAuthenticationFailed(platformStatus),
        )
    }

    internal fun onGoogleCredentialResult(result: GoogleCredentialResult) {
        // A credential delivered while on the link screen is handled as a link, not a sign-in;
        // outside that screen, only the phone screen accepts it.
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
            GoogleCredentialResult.Failed, GoogleCredentialResult.NetworkFailure ->
                setGoogleAuthenticationFailure(AuthGoogleStatus.FAILED)
            is GoogleCredentialResult.Success -> {
                val gateway = federatedAuthenticationGateway ?: run {
                    setGoogleAuthenticationFailure(AuthGoogleStatus.UNAVAILABLE)
                    return
                }
                // A running submission absorbs duplicate credentials.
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

  private suspend fun reconcileUnknownGoogleLink() {
    // After a link with unknown delivery, the account's methods are reloaded. A Google identity
    // means the link took effect; otherwise, including a missing repository or a failed load, the
    // status stays DELIVERY_UNKNOWN.
    val result = authMethodsRepository?.load()
    if (result is AuthMethodsResult.Success && result.value.federatedIdentities.any { it.provider == AuthV2Protos.FederatedIdentityProvider.FEDERATED_IDENTITY_PROVIDER_GOOGLE }) {
      applyCredentialOnboardingResult(AuthV2Intent.GoogleLinkSucceeded)
    } else {
      mutableState.value = AuthV2Reducer.reduce(mutableState.value, AuthV2Intent.GoogleAuthenticationFailed(AuthGoogleStatus.DELIVERY_UNKNOWN))
    }
  }

  private fun beginGoogleAuthenticationRetry() {
    // Retries the completion through the gateway without new system UI, guarded by googleJob in
    // the same way as a first submission.
    val gateway = federatedAuthenticationGateway ?: run {
      setGoogleAuthenticationFailure(AuthGoogleStatus.UNAVAILABLE)
      return
    }
    if (googleJob?.isActive == true) return
    mutableState.value = AuthV2Reducer.reduce(mutableState.value, AuthV2Intent.GoogleSubmissionStarted)
    googleJob = viewModelScope.launch { handleFederatedAuthenticationResult(gateway.retryAuthenticationCompletion()) }
  }

  private suspend fun handleFederatedAuthenticationResult(result: FederatedAuthenticationResult) {
    // Success persists the checkpoint and loads backups; the retryable outcomes keep distinct
    // statuses so the next OpenGoogleLogin retries completion instead of launching sign-in again.
    when (result) {
      is FederatedAuthenticationResult.Success -> {
        mutableState.value = AuthV2Reducer.reduce(
          mutableState.value,
          AuthV2Intent.AuthenticationSucceeded(result.identity.profileName, result.identity.avatarUrl),
        )
        persistSafeCheckpoint(mutableState.value.checkpoint)
        loadBackupCatalog()
      }
      is FederatedAuthenticationResult.Blocked -> onAccountBlocked(mutableState.value, result.restriction)
      FederatedAuthenticationResult.IdentityNotLinked -> setGoogleAuthenticationFailure(AuthGoogleStatus.IDENTITY_NOT_LINKED)
      FederatedAuthenticationResult.AuthenticationFailed -> setGoogleAuthenticationFailure(AuthGoogleStatus.AUTHENTICATION_FAILED)
      FederatedAuthenticationResult.RateLimited -> setGoogleAuthenticationFailure(AuthGoogleStatus.RATE_LIMITED)
      FederatedAuthenticationResult.DependencyUnavailable -> setGoogleAuthenticationFailure(AuthGoogleStatus.RETRYABLE_COMPLETION)
      FederatedAuthenticationResult.DeliveryUnknown -> setGoogleAuthenticationFailure(AuthGoogleStatus.DELIVERY_UNKNOWN)
      FederatedAuthenticationResult.BootstrapStorageFailure,
      FederatedAuthenticationResult.ProtocolFailure -> setGoogleAuthenticationFailure(AuthGoogleStatus.FAILED)
    }
  }

  private fun setGoogleAuthenticationFailure(status: AuthGoogleStatus) {
    mutableState.value = AuthV2Reducer.reduce(mutableState.value, AuthV2Intent.GoogleAuthenticationFailed(status))
    // Authentication failure, an unlinked identity and generic failure also ask the host to clear
    // its Google sign-in session; retryable and cancelled statuses do not emit that effect.
    if (status in setOf(AuthGoogleStatus.AUTHENTICATION_FAILED, AuthGoogleStatus.IDENTITY_NOT_LINKED, AuthGoogleStatus.FAILED)) {
      effectChannel.trySend(AuthV2Effect.ClearGoogleAuthenticationSession)
    }
  }

  /**
   * Maps link failures to UI statuses. Session and rejection results surface as
   * AUTHENTICATION_FAILED, which makes setGoogleAuthenticationFailure clear the Google session;
   * anything not listed becomes FAILED.
   */
  private fun AuthMethodsResult<*>.toGoogleLinkStatus(): AuthGoogleStatus = when (this) {
    AuthMethodsResult.Conflict -> AuthGoogleStatus.FEDERATED_CONFLICT
    AuthMethodsResult.RateLimited -> AuthGoogleStatus.RATE_LIMITED
    AuthMethodsResult.DeliveryUnknown -> AuthGoogleStatus.DELIVERY_UNKNOWN
    AuthMethodsResult.AuthenticationRequired,
    AuthMethodsResult.RecentAuthRequired,
    AuthMethodsResult.RecentAuthExpired,
    AuthMethodsResult.Rejected -> AuthGoogleStatus.AUTHENTICATION_FAILED
    else -> AuthGoogleStatus.FAILED
  }

  private fun beginPasskeyRegistration(retryExactCompletion: Boolean) {
    // Without a gateway, creation fails as UNAVAILABLE; an active passkey job blocks a second
    // start.
    val gateway = passkeyGateway ?: run {
      setPasskeyCreationFailure(AuthPasskeyStatus.UNAVAILABLE)
      return
    }
    if (passkeyJob?.isActive == true) return
    passkeyJob = viewModelScope.launch {
      if (retryExactCompletion) {
        val success = gateway.retryRegistrationCompletion()
        handlePasskeyRegistrationResult(success ?: PasskeyRegistrationResult.CeremonyExpired)
      } else {
        // A still-usable ceremony from an earlier prompt is relaunched without a new preparation.
        val existing = passkeyRegistrationCeremony?.takeIf { it.isUsable() }
        if (existing != null) {
          launchPasskeyRegistration(existing)
          return@launch
        }
        when (val preparation = gateway.prepareRegistration()) {
          is PasskeyPreparationResult.Ready -> {
            val ceremony = preparation.ceremony
            // An account that already has a passkey is treated as a successful creation.
            if (ceremony.accountAlreadyHasPasskey) {
              // The flow is cleared without cancelling this job.
              clearPasskeyRegistrationFlow(cancelActiveJob = false)
              applyCredentialOnboardingResult(AuthV2Intent.PasskeyCreationSucceeded)
            } else {
              launchPasskeyRegistration(ceremony)
            }
          }
          PasskeyPreparationResult.NetworkUnavailable,
          PasskeyPreparationResult.DependencyUnavailable -> setPasskeyCreationFailure(AuthPasskeyStatus.FAILED)
          PasskeyPreparationResult.AuthenticationRequired,
          PasskeyPreparationResult.Disabled -> setPasskeyCreationFailure(AuthPasskeyStatus.UNAVAILABLE)
          PasskeyPreparationResult.ProtocolFailure -> setPasskeyCreationFailure(AuthPasskeyStatus.FAILED)
        }
      }
    }
  }

    internal fun onPasskeyRegistrationPlatformResult(result: PasskeyPlatformResult) {
        // Results are ignored unless the flow is on the passkey creation screen.
        if (mutableState.value.destination != AuthDestination.PASSKEY_CREATE) return
        when (result) {
            is PasskeyPlatformResult.Success -> {
                val gateway = passkeyGateway
                if (gateway == null) {
                    setPasskeyCreationFailure(AuthPasskeyStatus.UNAVAILABLE)
                    return
                }
                val ceremony = passkeyRegistrationCeremony ?: run {
                    setPasskeyCreationFailure(AuthPasskeyStatus.EXPIRED)
                    return
                }
                // A completion already running wins; the ceremony is consumed before completion
                // starts.
                if (passkeyJob?.isActive == true) return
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
            PasskeyPlatformResult.Canceled -> setPasskeyCreationFailure(AuthPasskeyStatus.IDLE)
            // For creation, a missing credential is reported as UNAVAILABLE, unlike login, where
            // it becomes NO_CREDENTIAL.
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
        // Terminal outcomes clear or abandon the registration. DependencyUnavailable and
        // DeliveryUnknown leave the gateway's pending registration in place, so a later
        // CreatePasskey retries that same completion.
        when (result) {
            PasskeyRegistrationResult.Success -> {
                // cancelActiveJob is false because this code runs inside passkeyJob; cancelling it
                // would cancel this coroutine before the onboarding result is applied.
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
        // passkeyJob is cleared before the suspending send for the same reason as in
        // authentication: the platform result handler refuses to start while a passkey job is
        // active.
        passkeyRegistrationCeremony = ceremony
        mutableState.value = AuthV2Reducer.reduce(
            mutableState.value,
            AuthV2Intent.PasskeyPlatformPromptShown,
        )
        passkeyJob = null
        effectChannel.send(AuthV2Effect.LaunchPasskeyRegistration(ceremony.requestJson))
    }

    private fun clearPasskeyRegistrationFlow(cancelActiveJob: Boolean = true) {
        if (cancelActiveJob) passkeyJob?.cancel()
        passkeyRegistrationCeremony = null
        // The abandon call runs in its own coroutine, so it still runs when the registration job
        // is cancelled just above.
        viewModelScope.launch { passkeyGateway?.abandonRegistration() }
    }

    private fun abandonPendingPasskeyRegistration() {
        passkeyRegistrationCeremony = null
        viewModelScope.launch { passkeyGateway?.abandonRegistration() }
    }

    /**
     * Other jobs are left to viewModelScope, which the framework cancels when the view model is
     * cleared.
     */
    public override fun onCleared() {
        automaticPasskeyPrefetch?.cancel()
        automaticPasskeyPrefetch = null
        passkeyJob?.cancel()
        passkeyAuthenticationCeremony = null
        passkeyRegistrationCeremony = null
        super.onCleared()
    }

    /**
     * Examples: null gives 60, 0 or -5 give 1, 30 gives 30, and 3,000,000,000 gives Int.MAX_VALUE.
     */
    private fun Long?.toSafeRetrySeconds(): Int = this?.coerceIn(1L, Int.MAX_VALUE.toLong())?.toInt() ?: 60

    /** Statuses where completion must be retried with the same ceremony. */
    private fun requiresExactPasskeyCompletionRetry(
        status: AuthPasskeyStatus,
    ): Boolean = status in setOf(AuthPasskeyStatus.DELIVERY_UNKNOWN, AuthPasskeyStatus.RETRYABLE_COMPLETION)

    private suspend fun dismissOtpKeyboardBeforeResult() {
        // Used before the success and blocked results; send suspends if the effect buffer is full.
        effectChannel.send(AuthV2Effect.HideKeyboard)
        // Gives the keyboard time to hide before the result is shown.
        delay(220)
    }

    private fun startOtpTimer() {
        // One ticker at a time: a new start cancels the previous one. While on the OTP screen it
        // reads the retry counter when rate limited and the resend counter otherwise, ends when
        // that counter is zero or below, and otherwise reduces a tick after one second. Example: a
        // counter already at 0 when started sends no tick.
        otpTimerJob?.cancel()
        otpTimerJob = viewModelScope.launch {
            while (mutableState.value.destination == AuthDestination.OTP) {
                val current = mutableState.value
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

    internal fun stopOtpTimer() {
        otpTimerJob?.cancel()
        otpTimerJob = null
    }

    internal fun onAccountBlocked(
        state: AuthV2State,
        restriction: AccountRestriction
    ) {
        // Reduces from the state passed in rather than re-reading it, persists the restriction so
        // a recreated view model reopens on ACCOUNT_BLOCKED, and stops the countdown.
        mutableState.value = AuthV2Reducer.reduce(
            state = state,
            intent = AuthV2Intent.AccountBlocked(restriction = restriction)
        )
        persistAccountRestriction(restriction)
        stopOtpTimer()
    }

    private fun restoreBootstrapSession() {
        // Asks the finalizer where a verified session stands and restores the matching stage; a
        // missing finalizer reads as None. The finally block clears isBootstrapSessionRestoring,
        // which gates onIntent and onHostForeground.
        viewModelScope.launch {
            // Set only when no verified session exists and a fresh sign-in starts.
            var startFreshAuth = false
            try {
                val resumeState = accountFinalizer?.getResumeState() ?: AuthV2AccountResumeState.None
                when (resumeState) {
                    AuthV2AccountResumeState.None -> {
                        // No session, but an existing profile was already finalized: the flow
                        // opens main directly instead of starting over.
                        if (savedStateHandle.get<Boolean>(EXISTING_PROFILE_FINALIZED_STATE_DESTINATION_KEY) == true) {
                            mutableState.value = mutableState.value.copy(
                                isOpeningMain = true
                            )
                            effectChannel.trySend(AuthV2Effect.OpenMain)
                        } else {
                            // Fresh authentication: premium reconciliation becomes allowed, and
                            // phone-screen startup is deferred to the finally block.
                            isPreAuthPremiumReconciliationAllowed = true
                            startFreshAuth = true
                        }
                    }
                    AuthV2AccountResumeState.RecoveryUnavailable -> {
                        // Recovery unavailable is restored as a stage with no profile data.
                        mutableState.value = AuthV2Reducer.reduce(
                            mutableState.value,
                            AuthV2Intent.RestoreVerifiedSession(
                                stage = AuthV2ResumeStage.RECOVERY_UNAVAILABLE,
                                existingProfileName = null,
                                existingAvatarUrl = null,
                                hasExistingProfile = false
                            )
                        )
                    }
                    AuthV2AccountResumeState.PasskeyAuthenticationCompletionRequired -> {
                        // Interrupted passkey and federated logins are restored through dedicated
                        // intents; no work starts here.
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
                                existingProfileName = resumeState.profile.name,
                                existingAvatarUrl = resumeState.profile.avatarUrl,
                                hasExistingProfile = resumeState.profile.wasPresentAtAuthentication
                            )
                        )
                        // Finalization resumes immediately; the backup-decision stage reloads the
                        // backup catalog and the profile stage resumes profile finalization
                        // instead.
                        finalizeAccountAfterBackupDecision()
                    }
                    is AuthV2AccountResumeState.BackupDecisionRequired -> {
                        mutableState.value = AuthV2Reducer.reduce(
                            mutableState.value,
                            AuthV2Intent.RestoreVerifiedSession(
                                stage = AuthV2ResumeStage.BACKUP_DECISION_REQUIRED,
                                existingProfileName = resumeState.profile.name,
                                existingAvatarUrl = resumeState.profile.avatarUrl,
                                hasExistingProfile = resumeState.profile.wasPresentAtAuthentication
                            )
                        )
                        loadBackupCatalog()
                    }
                    is AuthV2AccountResumeState.ProfileFinalizationRequired -> {
                        mutableState.value = AuthV2Reducer.reduce(
                            mutableState.value,
                            AuthV2Intent.RestoreVerifiedSession(
                                stage = AuthV2ResumeStage.PROFILE_FINALIZATION_REQUIRED,
                                existingProfileName = resumeState.profile.name,
                                existingAvatarUrl = resumeState.profile.avatarUrl,
                                hasExistingProfile = resumeState.profile.wasPresentAtAuthentication
                            )
                        )
                        resumeProfileFinalization()
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // Any failure other than cancellation is logged and shown as RECOVERY_UNAVAILABLE.
                Log.w(TAG, "Unable to reconcile the Auth V2 bootstrap journal", error)
                mutableState.value = AuthV2Reducer.reduce(
                    mutableState.value,
                    AuthV2Intent.RestoreVerifiedSession(
                        stage = AuthV2ResumeStage.RECOVERY_UNAVAILABLE,
                        existingProfileName = null,
                        existingAvatarUrl = null,
                        hasExistingProfile = false
                    )
                )
            } finally {
                // Runs on every path. Fresh-auth startup happens here after the restoring flag is
                // cleared, so the phone screen starts once intents are accepted again.
                mutableState.value = mutableState.value.copy(isBootstrapSessionRestoring = false)
                persistSafeCheckpoint(mutableState.value.checkpoint)
                if (startFreshAuth) {
                    initializePhoneScreenIfNeeded()
                    prefetchAutomaticPasskeyAuthentication()
                }
                // Replay a foreground event that arrived while the session was being restored.
                if (premiumForegroundReconciliationPending) {
                    premiumForegroundReconciliationPending = false
                    if (isPreAuthPremiumReconciliationAllowed) {
                        premiumPurchaseProcessor?.onForeground()
                    }
                }
            }
        }
    }

    private fun initializePhoneScreenIfNeeded() {
        val currentState = mutableState.value
        // Acts only on the phone screen: it loads the catalog and re-parses a prefilled number
        // that has not been confirmed yet.
        if (currentState.destination != AuthDestination.PHONE) {
            return
        }
        loadProviderCatalog()
        if (currentState.nationalNumber.isNotBlank() && currentState.confirmedE164 == null) {
            refreshPhoneInputState()
        }
    }

    private fun finalizeAccountAfterBackupDecision() {
        val finalizer = accountFinalizer
        // Without a finalizer the stage fails at once; a running job blocks a second run.
        if (finalizer == null) {
            mutableState.value = AuthV2Reducer.reduce(
                mutableState.value,
                AuthV2Intent.AccountFinalizationFailed
            )
            return
        }
        if (accountFinalizationJob?.isActive == true) {
            return
        }

        accountFinalizationJob = viewModelScope.launch {
            val result = finalizer.finalizeAfterBackupDecision()
            val success = result is AuthV2AccountFinalizationResult.Success
            // The failure variants all map to one failure intent.
            val intent = when (result) {
                is AuthV2AccountFinalizationResult.Success -> AuthV2Intent.AccountFinalized
                AuthV2AccountFinalizationResult.MissingVerifiedSession,
                AuthV2AccountFinalizationResult.ConflictingLocalAccount,
                AuthV2AccountFinalizationResult.RetryableNetworkFailure,
                AuthV2AccountFinalizationResult.LocalStateFailure -> AuthV2Intent.AccountFinalizationFailed
            }
            mutableState.value = AuthV2Reducer.reduce(mutableState.value, intent)
            persistSafeCheckpoint(mutableState.value.checkpoint)
            // After success, an existing profile goes on to profile finalization and a new one
            // goes to auth-method discovery.
            if (success) {
                if (mutableState.value.hasExistingProfile) {
                    finalizeExistingProfileIfReady()
                } else {
                    discoverAuthMethodsAfterSetup()
                }
            }
        }
    }

    internal fun discoverAuthMethodsAfterSetup() {
        val repository = authMethodsRepository
        // Without a repository, discovery fails at once; a running discovery blocks another. A
        // failed load is logged and onboarding continues.
        if (repository == null) {
            applyAuthMethodsDiscovery(AuthV2Intent.AuthMethodsDiscoveryFailed)
            return
        }
        if (authMethodsDiscoveryJob?.isActive == true) {
            return
        }

        authMethodsDiscoveryJob = viewModelScope.launch {
            when (val result = repository.load()) {
                is AuthMethodsResult.Success -> {
                    val methods = result.value
                    val hasPasskeys = methods.passkeys.isNotEmpty()
                    val hasGoogle = methods.federatedIdentities.any {
                        it.provider == AuthV2Protos.FederatedIdentityProvider.FEDERATED_IDENTITY_PROVIDER_GOOGLE
                    }
                    // Arguments: has passkeys, offer passkey creation, offer Google link. Example:
                    // one passkey, no Google identity and passkey support give true, false, true.
                    applyAuthMethodsDiscovery(
                        AuthV2Intent.AuthMethodsDiscovered(
                            hasPasskeys,
                            isPasskeySupported && !hasPasskeys,
                            !hasGoogle
                        )
                    )
                }
                else -> {
                    Log.w("AuthV2Otp", "Auth method discovery failed after account setup; continuing onboarding")
                    applyAuthMethodsDiscovery(AuthV2Intent.AuthMethodsDiscoveryFailed)
                }
            }
        }
    }

    internal fun applyAuthMethodsDiscovery(intent: AuthV2Intent) {
        val previousState = mutableState.value
        mutableState.value = AuthV2Reducer.reduce(mutableState.value, intent)
        persistSafeCheckpoint(mutableState.value.checkpoint)
        // Open main directly when discovery finishes for an existing account with nothing left to offer.
        if (
            previousState.authMethodsDiscoveryStatus == AuthMethodsDiscoveryStatus.RUNNING &&
            mutableState.value.isExistingAccountReadyForMain() &&
            mutableState.value.destination == AuthDestination.ACCOUNT_SETUP &&
            !mutableState.value.shouldOfferPasskeyCreation &&
            !mutableState.value.shouldOfferGoogleLink
        ) {
            effectChannel.trySend(AuthV2Effect.OpenMain)
        }
    }

    internal fun applyCredentialOnboardingResult(intent: AuthV2Intent) {
        // Applies a passkey or Google onboarding result, then checks whether it closed the last
        // pending offer.
        val stateBeforeResult = mutableState.value
        mutableState.value = AuthV2Reducer.reduce(stateBeforeResult, intent)
        openMainAfterLastCredentialOffer(
            stateBeforeResult,
            mutableState.value
        )
    }

  // Opens Main once the last credential offer is no longer pending and the existing account is ready.
  private fun openMainAfterLastCredentialOffer(before: AuthV2State, after: AuthV2State) {
    // Example: on PASSKEY_CREATE with the passkey offer pending, a success that leaves the
    // destination unchanged and clears that offer opens main if the Google offer is already false
    // and the account is ready. If the reducer moved to GOOGLE_LINK instead, nothing is sent here.
    val completedCredentialOffer = (before.destination == AuthDestination.PASSKEY_CREATE && before.shouldOfferPasskeyCreation) ||
      (before.destination == AuthDestination.GOOGLE_LINK && before.shouldOfferGoogleLink)
    val updatedCredentialOfferRemains = completedCredentialOffer && before.destination == after.destination
    val existingAccountReady = after.isExistingAccountReadyForMain()

    if (completedCredentialOffer && updatedCredentialOfferRemains && existingAccountReady && !after.shouldOfferPasskeyCreation && !after.shouldOfferGoogleLink) {
      effectChannel.trySend(AuthV2Effect.OpenMain)
    }
  }

  // Returns true if the account is ready for the main screen.
  private fun AuthV2State.isExistingAccountReadyForMain(): Boolean {
    // All five must hold: an existing profile, the PROFILE_CONFIRMED checkpoint, and account,
    // profile and discovery each COMPLETE.
    return hasExistingProfile &&
      checkpoint == AuthCheckpoint.PROFILE_CONFIRMED &&
      accountFinalizationStatus == AuthAccountFinalizationStatus.COMPLETE &&
      profileFinalizationStatus == AuthProfileFinalizationStatus.COMPLETE &&
      authMethodsDiscoveryStatus == AuthMethodsDiscoveryStatus.COMPLETE
  }

  // Finalize the existing profile if it is ready.
  internal fun finalizeExistingProfileIfReady() {
    val hasExistingProfile = state.value.hasExistingProfile

    // Returns without change for a new profile; those go through ConfirmProfile instead.
    if (!hasExistingProfile) {
      return
    }

    val before = state.value
    val after = AuthV2Reducer.reduce(before, AuthV2Intent.FinalizeExistingProfile)
    mutableState.value = after

    // The finalizer starts only when the reducer moves the profile stage into RUNNING, so a second
    // call while it is running does nothing.
    if (before.profileFinalizationStatus != AuthProfileFinalizationStatus.RUNNING &&
      after.profileFinalizationStatus == AuthProfileFinalizationStatus.RUNNING
    ) {
      Log.i("AuthV2Otp", "Existing Auth V2 profile is complete; skipping the profile editor")
      finalizeProfile(after.toProfileSubmission())
    }
  }

  // Finalize the profile with the given submission.
  private fun finalizeProfile(submission: AuthV2ProfileSubmission) {
    val finalizer = profileFinalizer
    // Without a finalizer the stage fails; a running profile job absorbs duplicate starts.
    if (finalizer == null) {
      mutableState.value = AuthV2Reducer.reduce(state.value, AuthV2Intent.ProfileFinalizationFailed)
      return
    }

    val activeJob = profileFinalizationJob
    if (activeJob?.isActive == true) {
      return
    }

    profileFinalizationJob = viewModelScope.launch {
      val result = finalizer.finalizeProfile(submission)
      applyProfileFinalizationResult(result)
    }
  }

  // Resumes the profile finalization through the finalizer.
  private fun resumeProfileFinalization() {
    // Used on bootstrap restore: the finalizer resumes with its own data rather than a submission
    // built from state.
    val finalizer = profileFinalizer
    if (finalizer == null) {
      mutableState.value = AuthV2Reducer.reduce(state.value, AuthV2Intent.ProfileFinalizationFailed)
      return
    }

    val activeJob = profileFinalizationJob
    if (activeJob?.isActive == true) {
      return
    }

    profileFinalizationJob = viewModelScope.launch {
      val result = finalizer.resumeProfileFinalization()
      applyProfileFinalizationResult(result)
    }
  }

  // Apply the result of the profile finalization to the state.
  private fun applyProfileFinalizationResult(result: AuthV2ProfileFinalizationResult) {
    when (result) {
      AuthV2ProfileFinalizationResult.Success -> {
        // An existing profile finalized from ACCOUNT_SETUP continues with auth-method discovery
        // and sets the saved flag that lets a later bootstrap restore with no session open main
        // directly. Other successes complete the profile and open main.
        if (state.value.hasExistingProfile &&
          state.value.destination == AuthDestination.ACCOUNT_SETUP
        ) {
          val completionState = AuthV2Reducer.reduce(state.value, AuthV2Intent.ProfileFinalized)
          mutableState.value = completionState
          persistSafeCheckpoint(completionState.checkpoint)

          if (completionState.profileFinalizationStatus == AuthProfileFinalizationStatus.COMPLETE) {
            savedStateHandle["auth_v2_existing_profile_finalized"] = true
            discoverAuthMethodsAfterSetup()
          }
        } else {
          completeProfileAndOpenMain()
        }
      }

      // The failure variants share one failure intent, and the checkpoint is persisted.
      AuthV2ProfileFinalizationResult.MissingAccountSession,
      AuthV2ProfileFinalizationResult.RetryableNetworkFailure,
      AuthV2ProfileFinalizationResult.LocalStateFailure -> {
        mutableState.value = AuthV2Reducer.reduce(state.value, AuthV2Intent.ProfileFinalizationFailed)
        persistSafeCheckpoint(state.value.checkpoint)
      }
    }
  }

  // Complete the profile and open the main screen.
  private fun completeProfileAndOpenMain() {
    // Ignored unless profile finalization is RUNNING, so a duplicate success does not reduce
    // ProfileFinalized twice; main opens only once the checkpoint is PROFILE_CONFIRMED and
    // finalization is COMPLETE.
    if (state.value.profileFinalizationStatus != AuthProfileFinalizationStatus.RUNNING) {
      return
    }

    val completionState = AuthV2Reducer.reduce(state.value, AuthV2Intent.ProfileFinalized)
    mutableState.value = completionState
    persistSafeCheckpoint(completionState.checkpoint)

    if (completionState.checkpoint == AuthCheckpoint.PROFILE_CONFIRMED &&
      completionState.profileFinalizationStatus == AuthProfileFinalizationStatus.COMPLETE
    ) {
      effectChannel.trySend(AuthV2Effect.OpenMain)
    }
  }

  // Convert the state to the profile submission.
  private fun AuthV2State.toProfileSubmission(): AuthV2ProfileSubmission {
    // Each avatar choice maps to a submission variant; a remote image is sent as a reference to
    // the existing remote avatar, and the changed flag travels with it.
    val avatarSubmission = when (val avatar = profileAvatar) {
      AuthProfileAvatar.Initials ->
        AuthV2ProfileAvatarSubmission.Initials

      is AuthProfileAvatar.Preset ->
        AuthV2ProfileAvatarSubmission.Preset(avatar.stableId)

      is AuthProfileAvatar.LocalImage ->
        AuthV2ProfileAvatarSubmission.LocalImage(avatar.uri)

      is AuthProfileAvatar.RemoteImage ->
        AuthV2ProfileAvatarSubmission.ExistingRemote(avatar.url)
    }

    return AuthV2ProfileSubmission(
      profileName,
      avatarSubmission,
      isProfileAvatarChanged
    )
  }

  // Load the backup catalog.
  internal fun loadBackupCatalog() {
    // A new load cancels the previous one. Local and cloud lookups run in parallel, and the result
    // is applied only if the flow is still on BACKUP_SOURCE when both finish.
    backupCatalogJob?.cancel()
    backupCatalogJob = viewModelScope.launch {
      val local = async {
        localBackupGateway.findLatest()
      }
      val cloud = async {
        cloudBackupGateway?.findLatest()
      }

      // A failed or null local lookup becomes a placeholder entry that asks the user to pick a
      // file.
      val localBackup = when (val localResult = local.await()) {
        is LocalBackupInspectionResult.Success ->
          localResult.backup

        is LocalBackupInspectionResult.Failure,
        null ->
          AuthBackupDescriptor(
            stableId = "local-picker",
            source = AuthBackupSource.LOCAL,
            requiresUserSelection = true
          )
      }

      // A failed or null cloud lookup, including the case with no cloud gateway, is left out of
      // the list.
      val cloudBackup = when (val cloudResult = cloud.await()) {
        is CloudBackupInspectionResult.Success ->
          cloudResult.backup

        is CloudBackupInspectionResult.Failure,
        null ->
          null
      }
      if (state.value.destination != AuthDestination.BACKUP_SOURCE) {
        return@launch
      }

      // The cloud entry, when present, comes first. Example: cloud success and local failure give
      // the cloud backup followed by the picker placeholder.
      mutableState.value = AuthV2Reducer.reduce(
        state.value,
        AuthV2Intent.BackupCatalogLoaded(
          buildList {
            cloudBackup?.let(::add)
            add(localBackup)
          }
        )
      )
    }
  }

    private fun restoreLocalBackup(stableId: String, passphrase: String) {
        // Starting a restore cancels any previous local restore. Progress and failure events are
        // reduced as they arrive, and completion also persists the checkpoint.
        localBackupRestoreJob?.cancel()
        localBackupRestoreJob = viewModelScope.launch {
            localBackupGateway.restore(stableId, passphrase).collect { event ->
                when (event) {
                    is LocalBackupRestoreEvent.Progress -> emitBackupProgress(
                        phase = event.phase,
                        processedBytes = event.processedBytes,
                        totalBytes = event.totalBytes,
                        percent = event.percent,
                        null
                    )
                    is LocalBackupRestoreEvent.Completed -> {
                        mutableState.value = AuthV2Reducer.reduce(
                            mutableState.value,
                            AuthV2Intent.BackupRestoreCompleted(event.requiresBackupDirectory)
                        )
                        persistSafeCheckpoint(mutableState.value.checkpoint)
                    }
                    is LocalBackupRestoreEvent.Failed -> mutableState.value = AuthV2Reducer.reduce(
                        mutableState.value,
                        AuthV2Intent.BackupOperationFailed(event.error)
                    )
                }
            }
        }
    }

    private fun restoreCloudBackup(stableId: String) {
        // Without a cloud gateway the restore fails as UNKNOWN; otherwise it mirrors the local
        // restore.
        val cloudBackupGateway = cloudBackupGateway ?: run {
            mutableState.value = AuthV2Reducer.reduce(
                mutableState.value,
                AuthV2Intent.BackupOperationFailed(AuthBackupError.UNKNOWN)
            )
            return
        }
        cloudBackupRestoreJob?.cancel()
        cloudBackupRestoreJob = viewModelScope.launch {
            cloudBackupGateway.restore(stableId).collect { event ->
                when (event) {
                    is CloudBackupRestoreEvent.Progress -> emitBackupProgress(
                        phase = event.phase,
                        processedBytes = event.processedBytes,
                        totalBytes = event.totalBytes,
                        percent = event.percent,
                        null
                    )
                    CloudBackupRestoreEvent.Completed -> {
                        mutableState.value = AuthV2Reducer.reduce(mutableState.value, AuthV2Intent.BackupRestoreCompleted())
                        persistSafeCheckpoint(mutableState.value.checkpoint)
                    }
                    is CloudBackupRestoreEvent.Failed -> mutableState.value = AuthV2Reducer.reduce(
                        mutableState.value,
                        AuthV2Intent.BackupOperationFailed(event.error)
                    )
                }
            }
        }
    }

    /**
     * Neither restore path supplies an ETA, so both callers pass null for etaSeconds.
     */
    private fun emitBackupProgress(
        phase: AuthBackupRestorePhase,
        processedBytes: Long,
        totalBytes: Long,
        percent: Int,
        etaSeconds: Int?
    ) {
        mutableState.value = AuthV2Reducer.reduce(
            mutableState.value,
            AuthV2Intent.BackupRestoreProgressed(
                phase = phase,
                processedBytes = processedBytes,
                totalBytes = totalBytes,
                progressPercent = percent,
                etaSeconds = etaSeconds
            )
        )
    }

    private fun refreshPhoneInputState() {
        // Writes the normalized number first, then reduces the parse result, using the country
        // read before either step.
        val current = mutableState.value
        val formatted = phoneNumberValidator.normalizeInput(current.country, current.nationalNumber)
        mutableState.value = current.copy(nationalNumber = formatted)
        val parseIntent = when (val validation = phoneNumberValidator.parsePossibleNumber(current.country, formatted)) {
            is PhoneNumberParseResult.Possible -> AuthV2Intent.PhoneNumberPossible(
                e164 = validation.e164,
                internationalDisplay = validation.internationalDisplay
            )

            PhoneNumberParseResult.Impossible -> AuthV2Intent.PhoneNumberImpossible
        }
        mutableState.value = AuthV2Reducer.reduce(mutableState.value, parseIntent)
        persistSafeCheckpoint(mutableState.value.checkpoint)
    }

    private fun loadProviderCatalog(forceRefresh: Boolean = false) {
        // The key is the trimmed, upper-cased region code, so " us " and "US" share a cache entry
        // and an in-flight request.
        val regionCode = mutableState.value.country.regionCode.trim().uppercase(Locale.US)
        val key = OtpProviderRequestKey(regionCode)
        // A forced refresh drops the cache entry. Otherwise a cached catalog is applied at once
        // and a waiting premium continuation gets a chance to proceed.
        if (forceRefresh) {
            providerCatalogCache.invalidate(key)
        } else {
            val cached = providerCatalogCache.get(key)
            if (cached != null) {
                Log.d("AuthV2Providers", "provider discovery session-cache hit country=$regionCode")
                mutableState.value = AuthV2Reducer.reduce(mutableState.value, AuthV2Intent.ProviderCatalogLoaded(cached))
                continueOtpAfterPremiumActivation()
                return
            }
        }
        // A second non-forced call for the same region while a fetch runs joins it rather than
        // restarting it.
        if (!forceRefresh && activeProviderRequestKey == key && providerCatalogJob?.isActive == true) {
            Log.d("AuthV2Providers", "provider discovery joined in-flight request country=$regionCode")
            return
        }
        // A new fetch cancels the old one, bumps the generation and clears the provider selection
        // while loading.
        providerCatalogJob?.cancel()
        providerRequestGeneration += 1L
        val requestGeneration = providerRequestGeneration
        activeProviderRequestKey = key
        mutableState.value = mutableState.value.copy(
            providerCatalog = OtpProviderCatalogState.Loading,
            selectedProviderId = null
        )
        providerCatalogJob = viewModelScope.launch {
            try {
                val result = providerCatalogGateway.getProviders(regionCode)
                // A successful catalog is cached even when it arrives too late to be applied.
                if (result is OtpProviderCatalogResult.Success) {
                    providerCatalogCache.put(key, result.catalog)
                }
                val active = mutableState.value
                // Only apply the result if the country and request are still current.
                if (active.country.regionCode.trim().uppercase(Locale.US) == regionCode &&
                    providerRequestGeneration == requestGeneration
                ) {
                    // On success a waiting premium continuation resumes; on failure a continuation
                    // for the confirmed number moves to ACTIVE_AWAITING_OTP_RETRY.
                    val intent = when (result) {
                        is OtpProviderCatalogResult.Success -> AuthV2Intent.ProviderCatalogLoaded(result.catalog)
                        OtpProviderCatalogResult.Unavailable -> AuthV2Intent.ProviderCatalogFailed
                    }
                    mutableState.value = AuthV2Reducer.reduce(mutableState.value, intent)
                    if (result is OtpProviderCatalogResult.Success) {
                        continueOtpAfterPremiumActivation()
                    } else if (pendingPremiumOtpContinuation?.phoneE164 == mutableState.value.confirmedE164) {
                        mutableState.value = mutableState.value.copy(
                            premiumPurchaseStatus = PremiumPurchaseUiStatus.ACTIVE_AWAITING_OTP_RETRY
                        )
                    }
                }
            } finally {
                // Only the latest generation clears the tracking fields. Example: a US fetch has
                // generation 1; switching to DE cancels it and starts generation 2; when the US
                // job finishes, 2 differs from 1, so the DE job stays tracked.
                if (providerRequestGeneration == requestGeneration) {
                    providerCatalogJob = null
                    activeProviderRequestKey = null
                }
            }
        }
    }

    private fun persistSafeCheckpoint(checkpoint: AuthCheckpoint) {
        // Stored after mapping through restorableWithoutSensitiveStorage, and savedCheckpoint
        // applies the same mapping again when reading.
        savedStateHandle["auth_v2_checkpoint"] = checkpoint.restorableWithoutSensitiveStorage().name
    }

    private fun persistPermissionDecisions() {
        // Stored by enum name; savedPermission reads a missing or unknown name back as
        // NOT_REQUESTED.
        savedStateHandle["auth_v2_notification_permission"] = mutableState.value.notificationPermission.name
        savedStateHandle["auth_v2_contacts_permission"] = mutableState.value.contactsPermission.name
    }

    private fun persistWelcomeAction() {
        // A null action stores null, which savedWelcomeAction reads as no action.
        savedStateHandle["auth_v2_pending_welcome_action"] = mutableState.value.pendingWelcomeAction?.name
    }

    private fun persistAccountRestriction(restriction: AccountRestriction) {
        // The present flag is written separately because the other fields may be null;
        // savedAccountRestriction reads nothing unless it is true.
        savedStateHandle["auth_v2_account_restriction_present"] = true
        savedStateHandle["auth_v2_account_restriction_reported_blocked"] = restriction.reportedBlocked
        savedStateHandle["auth_v2_account_restriction_source"] = restriction.reasonSourceValue
        savedStateHandle["auth_v2_account_restriction_category"] = restriction.categoryId
        savedStateHandle["auth_v2_account_restriction_name"] = restriction.reasonName
        savedStateHandle["auth_v2_account_restriction_description"] = restriction.reasonDescriptionHtml
        savedStateHandle["auth_v2_account_restriction_blocked_at"] = restriction.blockedAtEpochMillis
        savedStateHandle["auth_v2_account_restriction_unblock_at"] = restriction.unblockAtEpochMillis
        savedStateHandle["auth_v2_account_restriction_revision"] = restriction.blockRevision
    }

    private fun dispatchEntryEffect(previous: AuthV2State) {
        val current = mutableState.value
        // At most one effect per call, in priority order: notifications, then contacts, then the
        // transfer launch from the welcome screen. isRetry is true when the earlier decision was
        // DENIED.
        when {
            current.notificationPermission == PermissionDecision.REQUESTING -> effectChannel.trySend(
                AuthV2Effect.RequestSystemPermission(
                    permission = AuthPermission.NOTIFICATIONS,
                    isRetry = previous.notificationPermission == PermissionDecision.DENIED
                )
            )

            current.contactsPermission == PermissionDecision.REQUESTING -> effectChannel.trySend(
                AuthV2Effect.RequestSystemPermission(
                    permission = AuthPermission.CONTACTS,
                    isRetry = previous.contactsPermission == PermissionDecision.DENIED
                )
            )

            current.destination == AuthDestination.WELCOME &&
                current.pendingWelcomeAction == WelcomeAction.TRANSFER ->
                effectChannel.trySend(AuthV2Effect.LaunchTransfer)
        }
    }

    /**
     * A missing, null or unrecognised name gives NOT_REQUESTED.
     */
    private fun savedPermission(key: String): PermissionDecision
        = savedStateHandle.get<String>(key)?.let { name -> runCatching { enumValueOf<PermissionDecision>(name) }.getOrNull() } ?: PermissionDecision.NOT_REQUESTED

    private fun savedCheckpoint(): AuthCheckpoint? {
        // A missing or unrecognised name returns null, so the caller falls back to the entry-mode
        // checkpoint.
        val name = savedStateHandle.get<String>("auth_v2_checkpoint") ?: return null
        val checkpoint = runCatching { AuthCheckpoint.valueOf(name) }.getOrNull() ?: return null
        return checkpoint.restorableWithoutSensitiveStorage()
    }

    private fun savedWelcomeAction(): WelcomeAction? {
        val name = savedStateHandle.get<String>("auth_v2_pending_welcome_action") ?: return null
        return runCatching { WelcomeAction.valueOf(name) }.getOrNull()
    }

    private fun savedAccountRestriction(): AccountRestriction? {
        // Restored only when the present flag is exactly true; individual fields come back as null
        // when they were not set.
        if (savedStateHandle.get<Boolean>("auth_v2_account_restriction_present") != true) return null
        return AccountRestriction(
            savedStateHandle.get<Boolean>("auth_v2_account_restriction_reported_blocked"),
            savedStateHandle.get<Int>("auth_v2_account_restriction_source"),
            savedStateHandle.get<Int>("auth_v2_account_restriction_category"),
            savedStateHandle.get<String>("auth_v2_account_restriction_name"),
            savedStateHandle.get<String>("auth_v2_account_restriction_description"),
            savedStateHandle.get<Long>("auth_v2_account_restriction_blocked_at"),
            savedStateHandle.get<Long>("auth_v2_account_restriction_unblock_at"),
            savedStateHandle.get<Long>("auth_v2_account_restriction_revision"),
        )
    }

    // Back leaves the auth flow only from entry screens without an open overlay.
    private fun AuthV2State.backExitsAuth(): Boolean {
        // The when is exhaustive over AuthDestination, so adding a destination forces a decision
        // here and in blocksReRegistrationExit.
        return when (destination) {
            AuthDestination.WELCOME,
            AuthDestination.ACCOUNT_BLOCKED,
            -> true
            AuthDestination.BACKUP_SOURCE -> !isSkipBackupConfirmationVisible
            AuthDestination.PROFILE -> !isAvatarPickerVisible
            AuthDestination.PHONE,
            AuthDestination.PASSKEY_CREATE,
            AuthDestination.OTP,
            AuthDestination.BACKUP_DETAILS,
            AuthDestination.BACKUP_PROGRESS,
            AuthDestination.BACKUP_COMPLETE,
            AuthDestination.ACCOUNT_SETUP,
            AuthDestination.GOOGLE_LINK,
            AuthDestination.PERMISSIONS,
            AuthDestination.COUNTRY_PICKER,
            -> false
        }
    }

    private fun AuthV2State.blocksReRegistrationExit(): Boolean {
        // True swallows Back entirely in a re-registration. On the phone screen, Back is blocked
        // only when no confirmation, provider or premium sheet is open, so Back can still close
        // those.
        if (entryMode != AuthV2EntryMode.RE_REGISTRATION) return false
        return when (destination) {
            AuthDestination.PHONE -> {
                !isPhoneConfirmationVisible &&
                    !isProviderSheetVisible &&
                    !isPremiumRequiredSheetVisible
            }
            AuthDestination.BACKUP_SOURCE -> !isSkipBackupConfirmationVisible
            AuthDestination.PROFILE -> !isAvatarPickerVisible
            AuthDestination.WELCOME,
            AuthDestination.ACCOUNT_BLOCKED,
            -> true
            AuthDestination.PASSKEY_CREATE,
            AuthDestination.OTP,
            AuthDestination.BACKUP_DETAILS,
            AuthDestination.BACKUP_PROGRESS,
            AuthDestination.BACKUP_COMPLETE,
            AuthDestination.ACCOUNT_SETUP,
            AuthDestination.GOOGLE_LINK,
            AuthDestination.PERMISSIONS,
            AuthDestination.COUNTRY_PICKER,
            -> false
        }
    }

    /**
     * Carries a purchase id, phone number and provider id from the ActiveAwaitingOtp state to the
     * OTP request; toString hides all three.
     */
    class PremiumOtpContinuation(
        val localId: String,
        val phoneE164: String,
        val otpProviderId: String,
    ) {
        override fun toString(): String {
            return "PremiumOtpContinuation(<redacted>)"
        }
    }

    private fun observePremiumPurchaseProcessor(processor: PreAuthPremiumPurchaseProcessor) {
        // Each phone-bound state is applied only after restorePremiumPhoneIfNeeded accepts its
        // number, which may first move the flow back to the phone screen; a state for another
        // confirmed number is ignored.
        premiumStateJob = viewModelScope.launch {
            processor.state.collect { state ->
                when (state) {
                    // Idle is applied without a phone check and leaves currentPremiumLocalId as it
                    // was.
                    PreAuthPremiumProcessorState.Idle -> {
                        mutableState.value = AuthV2Reducer.reduce(
                            mutableState.value,
                            AuthV2Intent.PremiumPurchaseStateChanged(PremiumPurchaseUiStatus.IDLE)
                        )
                    }
                    is PreAuthPremiumProcessorState.Starting -> {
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
                            // A cancelled purchase is shown as IDLE; other recoverable reasons
                            // show RECOVERABLE.
                            updatePremiumUi(
                                state.localId,
                                if (state.reason == PreAuthPremiumRecoveryReason.PURCHASE_CANCELLED) {
                                    PremiumPurchaseUiStatus.IDLE
                                } else {
                                    PremiumPurchaseUiStatus.RECOVERABLE
                                }
                            )
                        }
                    }
                    is PreAuthPremiumProcessorState.ActiveAwaitingOtp -> {
                        if (restorePremiumPhoneIfNeeded(state.phoneE164)) {
                            // The tracked id is set before the OTP continuation starts.
                            currentPremiumLocalId = state.localId
                            beginOtpAfterPremiumActivation(state.localId, state.phoneE164, state.otpProviderId)
                        }
                    }
                }
            }
        }
        premiumEffectsJob = viewModelScope.launch {
            // The billing launch effect is forwarded only when its number is accepted and its
            // purchase is the one this screen tracks.
            processor.effects.collect { effect ->
                when (effect) {
                    is PreAuthPremiumProcessorEffect.LaunchGooglePlay -> {
                        // Billing is launched only for the purchase currently tracked by this screen.
                        if (restorePremiumPhoneIfNeeded(effect.phoneE164) && currentPremiumLocalId == effect.localId) {
                            effectChannel.send(AuthV2Effect.LaunchPremiumBilling(effect.localId))
                        }
                    }
                }
            }
        }
    }

    fun onGoogleLinkCredentialResult(result: GoogleCredentialResult) {
        // Needs the auth-methods repository; non-success credential results change nothing here.
        // Unknown delivery is reconciled by reloading methods, and other failures map through
        // toGoogleLinkStatus.
        val repository = authMethodsRepository ?: return
        if (result !is GoogleCredentialResult.Success) {
            return
        }
        viewModelScope.launch {
            when (val linkResult = repository.linkGoogle(result.firebaseIdToken)) {
                is AuthMethodsResult.Success -> applyCredentialOnboardingResult(AuthV2Intent.GoogleLinkSucceeded)
                AuthMethodsResult.DeliveryUnknown -> reconcileUnknownGoogleLink()
                else -> setGoogleAuthenticationFailure(linkResult.toGoogleLinkStatus())
            }
        }
    }

  /**
   * SavedStateHandle keys; the literal keys written elsewhere in this class must stay equal to
   * these, for example the automatic-login key written in onIntent and read when the initial state
   * is built.
   */
  companion object {
    private const val OTP_LOG_TAG = "AuthV2Otp"
    private const val PROVIDER_LOG_TAG = "AuthV2Providers"
    private const val KEY_CHECKPOINT = "auth_v2_checkpoint"
    private const val KEY_NOTIFICATION_PERMISSION = "auth_v2_notification_permission"
    private const val KEY_CONTACTS_PERMISSION = "auth_v2_contacts_permission"
    private const val KEY_PENDING_WELCOME_ACTION = "auth_v2_pending_welcome_action"
    private const val KEY_AUTOMATIC_PASSKEY_LOGIN_ATTEMPTED = "auth_v2_automatic_passkey_login_attempted"
    private const val KEY_EXISTING_PROFILE_FINALIZED = "auth_v2_existing_profile_finalized"
    private const val KEY_ACCOUNT_RESTRICTION_PRESENT = "auth_v2_account_restriction_present"
    private const val KEY_ACCOUNT_RESTRICTION_SOURCE = "auth_v2_account_restriction_source"
    private const val KEY_ACCOUNT_RESTRICTION_REVISION = "auth_v2_account_restriction_revision"
    private const val KEY_ACCOUNT_RESTRICTION_REPORTED_BLOCKED = "auth_v2_account_restriction_reported_blocked"
    private const val KEY_ACCOUNT_RESTRICTION_BLOCKED_AT = "auth_v2_account_restriction_blocked_at"
    private const val KEY_ACCOUNT_RESTRICTION_UNBLOCK_AT = "auth_v2_account_restriction_unblock_at"
    private const val KEY_ACCOUNT_RESTRICTION_CATEGORY = "auth_v2_account_restriction_category"
    private const val KEY_ACCOUNT_RESTRICTION_NAME = "auth_v2_account_restriction_name"
    private const val KEY_ACCOUNT_RESTRICTION_DESCRIPTION = "auth_v2_account_restriction_description"

    private const val ONE_SECOND_MILLIS = 1_000L

    private const val IME_DISMISS_ANIMATION_MILLIS = 220L

    private const val LOCAL_BACKUP_PICKER_STABLE_ID = "local-picker"

    private const val TAG = "AuthV2Otp"
    private const val EXISTING_PROFILE_FINALIZED_STATE_DESTINATION_KEY = "auth_v2_existing_profile_finalized"

        /**
         * Builds the view model with a SavedStateHandle taken from the creation extras. The
         * catalog cache cannot be passed here, so each instance made by this factory gets its own
         * default cache.
         */
        internal fun factory(
            providerCatalogGateway: OtpProviderCatalogGateway,
            otpAuthGateway: OtpAuthGateway? = null,
            otpVerificationGateway: OtpVerificationGateway? = null,
            passkeyGateway: PasskeyGateway? = null,
            federatedAuthenticationGateway: FederatedAuthenticationGateway? = null,
            authMethodsRepository: AuthMethodsRepository? = null,
            accountFinalizer: AuthV2AccountFinalizer? = null,
            profileFinalizer: AuthV2ProfileFinalizer? = null,
            premiumPurchaseProcessor: PreAuthPremiumPurchaseProcessor? = null,
            localBackupGateway: LocalBackupGateway,
            cloudBackupGateway: CloudBackupGateway? = null,
            phoneNumberValidator: PhoneNumberValidator,
            initialCountry: CountrySelection,
            entryMode: AuthV2EntryMode = AuthV2EntryMode.NEW_REGISTRATION,
            isPasskeySupported: Boolean = false,
            passkeyDisplayName: String = "Android",
            passkeyE164Hint: String? = null,
            initialNationalNumber: String = "",
            initialDestination: AuthDestination? = null,
        ): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                AuthCoordinatorViewModel(
                    savedStateHandle = createSavedStateHandle(),
                    providerCatalogGateway = providerCatalogGateway,
                    otpAuthGateway = otpAuthGateway,
                    otpVerificationGateway = otpVerificationGateway,
                    passkeyGateway = passkeyGateway,
                    federatedAuthenticationGateway = federatedAuthenticationGateway,
                    authMethodsRepository = authMethodsRepository,
                    accountFinalizer = accountFinalizer,
                    profileFinalizer = profileFinalizer,
                    premiumPurchaseProcessor = premiumPurchaseProcessor,
                    localBackupGateway = localBackupGateway,
                    cloudBackupGateway = cloudBackupGateway,
                    phoneNumberValidator = phoneNumberValidator,
                    initialCountry = initialCountry,
                    entryMode = entryMode,
                    isPasskeySupported = isPasskeySupported,
                    passkeyDisplayName = passkeyDisplayName,
                    passkeyE164Hint = passkeyE164Hint,
                    initialNationalNumber = initialNationalNumber,
                    initialDestination = initialDestination,
                )
            }
        }
  }
}
