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

class AuthCoordinatorViewModel(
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
   * A checkpoint saved before process death wins over the entry mode. Without one, re-registration
   * skips ahead to PERMISSIONS_REVIEWED while a new registration starts at STARTED.
   */
  private val initialCheckpoint: AuthCheckpoint = savedCheckpoint()
    ?: when (entryMode) {
      AuthV2EntryMode.NEW_REGISTRATION -> AuthCheckpoint.STARTED
      AuthV2EntryMode.RE_REGISTRATION -> AuthCheckpoint.PERMISSIONS_REVIEWED
    }

  private val normalizedInitialNationalNumber: String = phoneNumberValidator.normalizeInput(initialCountry, initialNationalNumber)

  /**
   * A saved welcome action is restored only while the checkpoint is still WELCOME_ACCEPTED. At any
   * other checkpoint a leftover saved value is ignored and the action starts as null.
   */
  private val initialWelcomeAction: WelcomeAction? = if (initialCheckpoint == AuthCheckpoint.WELCOME_ACCEPTED) {
    savedWelcomeAction()
  } else {
    null
  }

  /**
   * A restored restriction overrides everything else at startup. It forces the ACCOUNT_BLOCKED
   * destination, makes account finalization unavailable, and makes init skip both session restore
   * and phone setup.
   */
  private val initialAccountRestriction: AccountRestriction? = savedAccountRestriction()

  /**
   * Destination precedence is restriction first, then the explicit initialDestination, then the
   * destination derived from the checkpoint. The automatic passkey login is pending only for a new
   * registration on a supporting device. It stays pending until the saved flag is exactly true, so
   * a missing flag counts as not yet attempted and it is not retried after recreation.
   */
  private val mutableState = MutableStateFlow(
    AuthV2State(
      checkpoint = initialCheckpoint,
      destination = if (initialAccountRestriction != null) AuthDestination.ACCOUNT_BLOCKED else initialDestination ?: initialDestination(initialCheckpoint),
      entryMode = entryMode,
      isPasskeySupported = isPasskeySupported,
      isAutomaticPasskeyLoginPending = entryMode == AuthV2EntryMode.NEW_REGISTRATION && isPasskeySupported && savedStateHandle.get<Boolean>(KEY_AUTOMATIC_PASSKEY_LOGIN_ATTEMPTED) != true,
      isAccountFinalizationAvailable = accountFinalizer != null && initialAccountRestriction == null,
      welcomeAction = initialWelcomeAction,
      notificationPermission = savedPermission(KEY_NOTIFICATION_PERMISSION),
      contactsPermission = savedPermission(KEY_CONTACTS_PERMISSION),
      selectedCountry = initialCountry,
      nationalNumberInput = normalizedInitialNationalNumber,
      initialAccountRestriction = initialAccountRestriction
    )
  )
  /**
   * Effects sent while no collector is active are held in the buffer. Because receiveAsFlow is
   * used, each effect reaches only one collector.
   */
  private val effectChannel = Channel<AuthV2Effect>(capacity = Channel.BUFFERED)

  val state: StateFlow<AuthV2State> = mutableState.asStateFlow()
  val effects: Flow<AuthV2Effect> = effectChannel.receiveAsFlow()

  private var providerCatalogJob: Job? = null
  private var accountFinalizationJob: Job? = null
  private var profileFinalizationJob: Job? = null
  private var activeProviderRequestKey: OtpProviderRequestKey? = null
  private var providerRequestGeneration: Long = 0L
  private var authMethodsDiscoveryJob: Job? = null
  private var automaticPasskeyPrefetch: Deferred<PasskeyPreparationResult<PasskeyAuthenticationCeremony>>? = null
  private var backupCatalogJob: Job? = null
  private var cloudBackupRestoreJob: Job? = null
  private var currentPremiumLocalId: String? = null
  private var googleJob: Job? = null
  private var localBackupInspectionJob: Job? = null
  private var localBackupRestoreJob: Job? = null
  private var otpRequestJob: Job? = null
  private var otpTimerJob: Job? = null
  private var otpVerificationJob: Job? = null
  private var passkeyAuthenticationCeremony: PasskeyAuthenticationCeremony? = null
  private var passkeyJob: Job? = null
  private var passkeyRegistrationCeremony: PasskeyRegistrationCeremony? = null
  private var pendingOtpRequestAfterSmsRetriever: Boolean? = null
  private var pendingPremiumOtpContinuation: PremiumOtpContinuation? = null
  private var premiumForegroundReconciliationPending: Boolean = false
  /**
   * Pre-auth premium reconciliation starts out allowed only when no account finalizer is present.
   */
  private var isPreAuthPremiumReconciliationAllowed: Boolean = accountFinalizer == null

  /**
   * The premium processor is observed before any branch runs, so it is active on every startup
   * path. The three branches are exclusive: a restored restriction starts no session or phone
   * work, a finalizer restores the bootstrap session, and otherwise the phone screen is set up and
   * the passkey prefetch is started.
   */
  init {
    observePremiumPurchaseProcessor()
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
      mutableState.value = mutableState.value.copy(
        backupCatalogState = AuthBackupCatalogState.Loading
      )
      loadBackupCatalog()
    }
  }

  /**
   * The KEY_ constants name SavedStateHandle entries. Changing one drops the value saved under the
   * old name when the process is recreated.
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
  }
}
