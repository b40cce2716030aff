package org.elvefen.authv2.ui

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.elvefen.authv2.data.CloudBackupGateway
import org.elvefen.authv2.data.LocalBackupGateway
import org.elvefen.authv2.data.OtpProviderCatalogGateway
import org.elvefen.authv2.data.OtpProviderCatalogResult
import org.elvefen.authv2.data.OtpProviderCatalogSessionCache
import org.elvefen.authv2.data.OtpProviderRequestKey
import org.elvefen.authv2.data.PhoneNumberParseResult
import org.elvefen.authv2.data.PhoneNumberValidator
import org.elvefen.authv2.domain.AccountRestriction
import org.elvefen.authv2.domain.AuthBackupError
import org.elvefen.authv2.domain.AuthBackupRestorePhase
import org.elvefen.authv2.domain.AuthCheckpoint
import org.elvefen.authv2.domain.AuthDestination
import org.elvefen.authv2.domain.AuthPermission
import org.elvefen.authv2.domain.AuthV2Effect
import org.elvefen.authv2.domain.AuthV2Intent
import org.elvefen.authv2.domain.AuthV2Reducer
import org.elvefen.authv2.domain.AuthV2State
import org.elvefen.authv2.domain.OtpProviderCatalogState
import org.elvefen.authv2.domain.PermissionDecision
import org.elvefen.authv2.domain.PremiumPurchaseUiStatus
import org.elvefen.authv2.domain.WelcomeAction
import org.elvefen.authv2.domain.restorableWithoutSensitiveStorage
import org.signal.core.util.logging.Log

class AuthCoordinatorViewModel(
  private val savedStateHandle: SavedStateHandle,
  providerCatalogGateway: OtpProviderCatalogGateway,
  localBackupGateway: LocalBackupGateway,
  cloudBackupGateway: CloudBackupGateway? = null,
  phoneNumberValidator: PhoneNumberValidator,
  providerCatalogCache: OtpProviderCatalogSessionCache
) : ViewModel() {
    private val providerCatalogGateway = providerCatalogGateway
    private val localBackupGateway = localBackupGateway
    private val cloudBackupGateway = cloudBackupGateway
    private val phoneNumberValidator = phoneNumberValidator
    private val providerCatalogCache = providerCatalogCache

    private val mutableState = MutableStateFlow(
        savedStateHandle.restoredAuthV2State(
            phoneNumberValidator = phoneNumberValidator,
            notificationPermission = savedPermission("auth_v2_notification_permission"),
            contactsPermission = savedPermission("auth_v2_contacts_permission")
        )
    )

    private fun restoreLocalBackup(stableId: String, passphrase: String) {
        // Cancelling the previous restore keeps a single collector writing progress into state.
        localBackupRestoreJob?.cancel()
        localBackupRestoreJob = viewModelScope.launch {
            localBackupGateway.restore(stableId, passphrase).collect { update ->
                mutableState.value = AuthV2Reducer.reduce(mutableState.value, update.toIntent())
                // trySend never suspends. If the buffered channel is full, the effect is not
                // delivered.
                update.effects.forEach(effectChannel::trySend)
            }
        }
    }

    private fun restoreCloudBackup(stableId: String) {
        // Without a cloud gateway, the restore fails at once with UNKNOWN and no job is started.
        val cloudBackupGateway = cloudBackupGateway ?: run {
            mutableState.value = AuthV2Reducer.reduce(
                mutableState.value,
                AuthV2Intent.BackupOperationFailed(AuthBackupError.UNKNOWN)
            )
            return
        }
        // Only one cloud restore collects at a time. Starting again cancels the earlier run.
        cloudBackupRestoreJob?.cancel()
        cloudBackupRestoreJob = viewModelScope.launch {
            cloudBackupGateway.restore(stableId).collect { phase ->
                when (phase) {
                    is CloudBackupRestorePhase.Finished ->
                        handleCloudRestoreFinished(cloudBackupGateway, phase.result, stableId, viewModelScope)

                    else -> emitBackupProgress(
                        phase = phase.authPhase,
                        processedBytes = phase.processedBytes,
                        totalBytes = phase.totalBytes,
                        percent = phase.percent,
                        etaSeconds = phase.etaSeconds
                    )
                }
            }
        }
    }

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
                percent = percent,
                etaSeconds = etaSeconds
            )
        )
    }

    private fun refreshPhoneInputState() {
        val current = mutableState.value
        val formatted = phoneNumberValidator.normalizeInput(current.country, current.nationalNumber)
        // The normalized number is written before reducing, so the reducer's state holds the same
        // text that was validated.
        mutableState.value = current.copy(nationalNumber = formatted)
        val parseIntent = when (val validation = phoneNumberValidator.parsePossibleNumber(current.country, formatted)) {
            is PhoneNumberParseResult.Possible -> AuthV2Intent.PhoneNumberPossible(
                e164 = validation.e164,
                display = validation.internationalDisplay
            )

            PhoneNumberParseResult.Impossible -> AuthV2Intent.PhoneNumberImpossible
        }
        mutableState.value = AuthV2Reducer.reduce(mutableState.value, parseIntent)
        // Only a checkpoint that can be resumed without sensitive storage is saved.
        persistSafeCheckpoint(mutableState.value.checkpoint)
    }

    private fun loadProviderCatalog(forceRefresh: Boolean = false) {
        // The region is trimmed and upper-cased so the cache key and the staleness check compare
        // alike. For example, " de" and "DE" both become "DE".
        val regionCode = mutableState.value.country.regionCode.trim().uppercase(Locale.US)
        val key = OtpProviderRequestKey(regionCode)
        if (forceRefresh) {
            providerCatalogCache.invalidate(key)
        } else {
            val cached = providerCatalogCache.get(key)
            if (cached != null) {
                Log.d("AuthV2Providers", "provider discovery session-cache hit country=$regionCode")
                mutableState.value = AuthV2Reducer.reduce(mutableState.value, AuthV2Intent.ProviderCatalogLoaded(cached))
                // A cache hit resumes the pending premium OTP flow, just as a fresh successful
                // load does.
                continueOtpAfterPremiumActivation()
                return
            }
        }
        // A repeat call for the same region joins the running request instead of restarting it.
        // forceRefresh always starts a new one.
        if (!forceRefresh && activeProviderRequestKey == key && providerCatalogJob?.isActive == true) {
            Log.d("AuthV2Providers", "provider discovery joined in-flight request country=$regionCode")
            return
        }
        providerCatalogJob?.cancel()
        // Each request gets a new generation. Only the job whose generation is still current may
        // apply its result or clear the bookkeeping, so a slower older request can't overwrite a
        // newer one.
        providerRequestGeneration += 1L
        val requestGeneration = providerRequestGeneration
        activeProviderRequestKey = key
        // The old provider selection is cleared while loading, so no key from a previous region
        // survives.
        mutableState.value = mutableState.value.copy(
            providerCatalogState = OtpProviderCatalogState.Loading,
            providerKey = null
        )
        providerCatalogJob = viewModelScope.launch {
            try {
                val result = providerCatalogGateway.getProviders(regionCode)
                // A successful catalog is cached even when it arrives too late to be applied, so a
                // later visit to that region gets a cache hit.
                if (result is OtpProviderCatalogResult.Success) {
                    providerCatalogCache.put(key, result.catalog)
                }
                val active = mutableState.value
                // Only apply the result if the country and request are still current.
                if (active.country.regionCode.trim().uppercase(Locale.US) == regionCode &&
                    providerRequestGeneration == requestGeneration
                ) {
                    val intent = when (result) {
                        is OtpProviderCatalogResult.Success -> AuthV2Intent.ProviderCatalogLoaded(result.catalog)
                        OtpProviderCatalogResult.Unavailable -> AuthV2Intent.ProviderCatalogFailed
                    }
                    mutableState.value = AuthV2Reducer.reduce(mutableState.value, intent)
                    if (result is OtpProviderCatalogResult.Success) {
                        continueOtpAfterPremiumActivation()
                    } else if (pendingPremiumOtpContinuation?.phoneE164 == mutableState.value.confirmedE164) {
                        mutableState.value = mutableState.value.copy(
                            consentConfirmed = false,
                            premiumPurchaseStatus = PremiumPurchaseUiStatus.ACTIVE_AWAITING_OTP_RETRY
                        )
                    }
                }
            } finally {
                // A cancelled older job still runs this block. The check stops it from nulling the
                // job and key of the request that replaced it.
                if (providerRequestGeneration == requestGeneration) {
                    providerCatalogJob = null
                    activeProviderRequestKey = null
                }
            }
        }
    }

    private fun persistSafeCheckpoint(checkpoint: AuthCheckpoint) {
        savedStateHandle["auth_v2_checkpoint"] = checkpoint.restorableWithoutSensitiveStorage().name
    }

    private fun persistPermissionDecisions() {
        savedStateHandle["auth_v2_notification_permission"] = mutableState.value.notificationPermission.name
        savedStateHandle["auth_v2_contacts_permission"] = mutableState.value.contactsPermission.name
    }

    private fun persistWelcomeAction() {
        // Storing null clears the saved action once no welcome action is pending.
        savedStateHandle["auth_v2_pending_welcome_action"] = mutableState.value.pendingWelcomeAction?.name
    }

    private fun persistAccountRestriction(restriction: AccountRestriction) {
        // This flag records that the restriction fields below were written together.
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

    /**
     * Only the first matching branch fires. A notification request takes precedence over contacts,
     * and both take precedence over launching transfer.
     */
    private fun dispatchEntryEffect(previous: AuthV2State) {
        val current = mutableState.value
        when {
            current.notificationPermission == PermissionDecision.REQUESTING -> effectChannel.trySend(
                AuthV2Effect.RequestSystemPermission(
                    permission = AuthPermission.NOTIFICATIONS,
                    openSystemSettingsIfDenied = previous.notificationPermission == PermissionDecision.DENIED
                )
            )

            current.contactsPermission == PermissionDecision.REQUESTING -> effectChannel.trySend(
                AuthV2Effect.RequestSystemPermission(
                    permission = AuthPermission.CONTACTS,
                    openSystemSettingsIfDenied = previous.contactsPermission == PermissionDecision.DENIED
                )
            )

            current.destination == AuthDestination.WELCOME &&
                current.pendingWelcomeAction == WelcomeAction.TRANSFER ->
                effectChannel.trySend(AuthV2Effect.LaunchTransfer)
        }
    }

    /**
     * A missing or unrecognised stored name falls back to NOT_REQUESTED instead of failing
     * restoration.
     */
    private fun savedPermission(key: String): PermissionDecision
        = savedStateHandle.get<String>(key)?.let { name -> runCatching { enumValueOf<PermissionDecision>(name) }.getOrNull() } ?: PermissionDecision.NOT_REQUESTED

    private val effectChannel = Channel<AuthV2Effect>(Channel.BUFFERED)
    private var providerCatalogJob: Job? = null
    private var providerRequestGeneration = 0L
    private var activeProviderRequestKey: OtpProviderRequestKey? = null
    private var cloudBackupRestoreJob: Job? = null
    private var localBackupRestoreJob: Job? = null
    private var pendingPremiumOtpContinuation: PremiumOtpContinuation? = null
}
