/*
 * Computes the next authentication state from the current state and one intent by returning a
 * modified copy, or the same instance when a guard rejects the intent. Intents carry both user
 * actions and results of asynchronous work, so many result branches check that the matching status
 * is still REQUESTING, RUNNING or VERIFYING and ignore late or duplicate results. Control moves
 * through welcome and permissions, phone entry with provider and premium sheets, OTP entry with
 * tick-driven countdowns, backup selection and restore, account finalization, credential offers
 * and profile confirmation, tracked by the destination and checkpoint fields. Private extension
 * helpers hold the multi-step transitions and share these guards.
 */
package org.elvefen.authv2.domain

/**
 * Holds no mutable fields of its own; every transition reads only the AuthV2State and intent it is
 * given and hands back a state.
 */
object AuthV2Reducer {
    /**
     * Cap applied after non-digit characters are removed, so "(555) 123-4567" is stored as
     * "5551234567", while 20 typed digits keep only their first 14.
     */
    private const val MAX_NATIONAL_NUMBER_LENGTH = 14

    /**
     * The when is an expression with no else branch, so every intent type must have a branch here
     * and adding an intent fails to compile until it is handled. Branches that cannot apply in the
     * current destination or status return the same state instance.
     */
    fun reduce(state: AuthV2State, intent: AuthV2Intent): AuthV2State {
        return when (intent) {
            is AuthV2Intent.SelectWelcomeAction -> state.selectWelcomeAction(intent)
            is AuthV2Intent.SyncPermissionStatus -> state.syncPermissionStatus(intent)
            // Waits while either permission is REQUESTING, completes when both are granted, and
            // otherwise starts asking for the first permission that is not granted.
            AuthV2Intent.ContinueFromPermissions -> state.continueFromPermissions()
            is AuthV2Intent.PermissionResult -> state.permissionResult(intent.permission, intent.granted)
            // Only the destination changes, so the typed number, confirmation and provider state
            // survive, and Back from the picker returns to PHONE without touching them.
            AuthV2Intent.OpenCountryPicker -> state.copy(
                destination = AuthDestination.COUNTRY_PICKER,
            )
            is AuthV2Intent.SelectCountry -> state.copy(
                destination = AuthDestination.PHONE,
                country = intent.country,
                confirmedE164 = null,
                confirmedDisplayNumber = null,
                isPhoneConfirmationVisible = false,
                isProviderSheetVisible = false,
                isPremiumRequiredSheetVisible = false,
                premiumPurchaseStatus = PremiumPurchaseUiStatus.IDLE,
                premiumLocalizedPrice = null,
                providerCatalog = OtpProviderCatalogState.Loading,
                selectedProviderId = null,
                otpRequestStatus = OtpRequestStatus.IDLE,
                otpRequestRetrySeconds = null,
                otpEntry = OtpEntryState(),
            )
            // Only digits are kept, and any earlier phone confirmation is discarded.
            is AuthV2Intent.ChangeNationalNumber -> state.copy(
                nationalNumber = intent.value
                    .filter(Char::isDigit)
                    .take(MAX_NATIONAL_NUMBER_LENGTH),
                confirmedE164 = null,
                confirmedDisplayNumber = null,
                isPhoneConfirmationVisible = false,
                isProviderSheetVisible = false,
                isPremiumRequiredSheetVisible = false,
                premiumPurchaseStatus = PremiumPurchaseUiStatus.IDLE,
                premiumLocalizedPrice = null,
                selectedProviderId = null,
                otpRequestStatus = OtpRequestStatus.IDLE,
                otpRequestRetrySeconds = null,
                otpEntry = OtpEntryState(),
            )
            // The automatic attempt is consumed whether or not it can start.
            AuthV2Intent.AttemptAutomaticPasskeyLogin -> if (
                state.shouldLaunchAutomaticPasskeyLogin &&
                state.isPasskeySupported &&
                state.destination == AuthDestination.PHONE &&
                state.passkeyStatus == AuthPasskeyStatus.IDLE
            ) {
                // Starting the automatic attempt sets isPasskeyLoginAutomatic, which
                // PasskeyCompletionStarted, PasskeyAuthenticationFailed and
                // DismissPasskeyLoginError later reset to false.
                state.copy(
                    passkeyStatus = AuthPasskeyStatus.PREPARING,
                    shouldLaunchAutomaticPasskeyLogin = false,
                    isPasskeyLoginAutomatic = true,
                )
            } else {
                // With the flag now false, every later AttemptAutomaticPasskeyLogin also lands
                // here; no branch in this reducer sets shouldLaunchAutomaticPasskeyLogin back to
                // true.
                state.copy(shouldLaunchAutomaticPasskeyLogin = false)
            }
            // A manual passkey login is allowed from PHONE whenever no attempt is in flight, so a
            // failure status or DELIVERY_UNKNOWN lets the user try again, unlike the automatic
            // path which needs IDLE.
            AuthV2Intent.OpenPasskeyLogin -> if (
                state.isPasskeySupported &&
                state.destination == AuthDestination.PHONE &&
                state.passkeyStatus !in setOf(
                    AuthPasskeyStatus.PREPARING,
                    AuthPasskeyStatus.AWAITING_SYSTEM_UI,
                    AuthPasskeyStatus.COMPLETING,
                )
            ) {
                // Cancels any pending automatic attempt and marks this one as user-initiated.
                state.copy(
                    passkeyStatus = AuthPasskeyStatus.PREPARING,
                    shouldLaunchAutomaticPasskeyLogin = false,
                    isPasskeyLoginAutomatic = false,
                )
            } else {
                // An attempt is already running or the screen is not PHONE, so repeated taps
                // change nothing.
                state
            }
            // Google sign-in starts only from PHONE and only when no system prompt or submission
            // is active, which stops a double tap from launching two flows.
            AuthV2Intent.OpenGoogleLogin -> if (
                state.destination == AuthDestination.PHONE &&
                state.googleStatus !in setOf(
                    AuthGoogleStatus.AWAITING_SYSTEM_UI,
                    AuthGoogleStatus.SUBMITTING,
                )
            ) {
                // Hides a previously shown error so it is not visible while the system UI is up.
                state.copy(
                    googleStatus = AuthGoogleStatus.AWAITING_SYSTEM_UI,
                    isGoogleLoginErrorVisible = false,
                )
            } else {
                state
            }
            // Accepted from any status and destination; it also hides the error flag.
            AuthV2Intent.GoogleSubmissionStarted -> state.copy(
                googleStatus = AuthGoogleStatus.SUBMITTING,
                isGoogleLoginErrorVisible = false,
            )
            is AuthV2Intent.GoogleAuthenticationFailed -> state.copy(
                googleStatus = intent.status,
                isGoogleLoginErrorVisible = intent.status != AuthGoogleStatus.IDLE,
            )
            AuthV2Intent.DismissGoogleLoginError -> state.copy(
                googleStatus = AuthGoogleStatus.SUBMITTING,
                isGoogleLoginErrorVisible = false,
            )
            // From AWAITING_SYSTEM_UI on, OpenPasskeyLogin and CreatePasskey are ignored until a
            // completion or failure status arrives.
            AuthV2Intent.PasskeyPlatformPromptShown -> state.copy(
                passkeyStatus = AuthPasskeyStatus.AWAITING_SYSTEM_UI,
            )
            // From COMPLETING on the attempt no longer counts as automatic, even if it started
            // that way.
            AuthV2Intent.PasskeyCompletionStarted -> state.copy(
                passkeyStatus = AuthPasskeyStatus.COMPLETING,
                isPasskeyLoginAutomatic = false,
            )
            is AuthV2Intent.PasskeyAuthenticationFailed -> state.copy(
                passkeyStatus = intent.status,
                isPasskeyLoginAutomatic = false,
            )
            // Returning to IDLE lets the status check of AttemptAutomaticPasskeyLogin pass again,
            // though its launch flag stays cleared.
            AuthV2Intent.DismissPasskeyLoginError -> state.copy(
                passkeyStatus = AuthPasskeyStatus.IDLE,
                isPasskeyLoginAutomatic = false,
            )
            // Passkey creation runs only on PASSKEY_CREATE and not while a creation is in flight;
            // a failure status allows a retry, and starting hides the previous error.
            AuthV2Intent.CreatePasskey -> if (
                state.destination == AuthDestination.PASSKEY_CREATE &&
                state.passkeyStatus !in setOf(
                    AuthPasskeyStatus.PREPARING,
                    AuthPasskeyStatus.AWAITING_SYSTEM_UI,
                    AuthPasskeyStatus.COMPLETING,
                )
            ) {
                state.copy(
                    passkeyStatus = AuthPasskeyStatus.PREPARING,
                    isPasskeyCreationErrorVisible = false,
                )
            } else {
                state
            }
            AuthV2Intent.SkipPasskeyCreation -> if (
                state.destination == AuthDestination.PASSKEY_CREATE
            ) {
                // destinationAfterCredentialOffer runs on the unmodified state, so it still sees
                // the old shouldOfferGoogleLink and moves on to GOOGLE_LINK when that offer is
                // pending.
                state.copy(
                    destination = state.destinationAfterCredentialOffer(),
                    shouldOfferPasskeyCreation = false,
                    passkeyStatus = AuthPasskeyStatus.IDLE,
                    isPasskeyCreationErrorVisible = false,
                )
            } else {
                state
            }
            AuthV2Intent.PasskeyCreationSucceeded -> if (
                state.destination == AuthDestination.PASSKEY_CREATE
            ) {
                // Same transition as skipping, plus hasExistingPasskey = true to record the new
                // credential.
                state.copy(
                    destination = state.destinationAfterCredentialOffer(),
                    shouldOfferPasskeyCreation = false,
                    passkeyStatus = AuthPasskeyStatus.IDLE,
                    isPasskeyCreationErrorVisible = false,
                    hasExistingPasskey = true,
                )
            } else {
                state
            }
            is AuthV2Intent.PasskeyCreationFailed -> if (
                state.destination == AuthDestination.PASSKEY_CREATE
            ) {
                // The error dialog appears only for statuses outside IDLE and the three in-flight
                // ones; an in-flight status passed here updates passkeyStatus without showing an
                // error.
                state.copy(
                    passkeyStatus = intent.status,
                    isPasskeyCreationErrorVisible = intent.status.isPasskeyCreationError(),
                )
            } else {
                state
            }
            // Hides the dialog but keeps the failure status, so CreatePasskey remains allowed.
            AuthV2Intent.DismissPasskeyCreationError -> state.copy(
                isPasskeyCreationErrorVisible = false,
            )
            // Linking reuses googleStatus and the Google error flag from the sign-in path; it
            // starts only on GOOGLE_LINK and does not check for a submission already running.
            AuthV2Intent.LinkGoogle -> if (
                state.destination == AuthDestination.GOOGLE_LINK
            ) {
                state.copy(
                    googleStatus = AuthGoogleStatus.SUBMITTING,
                    isGoogleLoginErrorVisible = false,
                )
            } else {
                state
            }
            // Success and skip share one transition because either way the Google link offer is
            // finished.
            AuthV2Intent.GoogleLinkSucceeded,
            AuthV2Intent.SkipGoogleLink -> if (
                state.destination == AuthDestination.GOOGLE_LINK
            ) {
                // The destination helper is evaluated on the old state, so it sees destination
                // GOOGLE_LINK and the current profile finalization status.
                state.copy(
                    destination = state.destinationAfterCredentialOnboarding(),
                    shouldOfferGoogleLink = false,
                    googleStatus = AuthGoogleStatus.IDLE,
                    isGoogleLoginErrorVisible = false,
                )
            } else {
                state
            }
            // SubmitPhone needs confirmedE164, which only PhoneNumberPossible sets and any edit of
            // number or country clears, so validation must be reported before submission has any
            // effect.
            AuthV2Intent.SubmitPhone -> state.submitPhone()
            is AuthV2Intent.PhoneNumberPossible -> state.copy(
                checkpoint = AuthCheckpoint.PHONE_ENTERED,
                confirmedE164 = intent.e164,
                confirmedDisplayNumber = intent.internationalDisplay,
                isPhoneConfirmationVisible = false,
                isProviderSheetVisible = false,
                isPremiumRequiredSheetVisible = false,
                otpRequestStatus = OtpRequestStatus.IDLE,
                otpRequestRetrySeconds = null,
            )
            // With the confirmed values cleared, SubmitPhone, SelectProvider and ConfirmPhone all
            // return the state unchanged until a valid number is reported.
            AuthV2Intent.PhoneNumberImpossible -> state.copy(
                confirmedE164 = null,
                confirmedDisplayNumber = null,
                isPhoneConfirmationVisible = false,
                isProviderSheetVisible = false,
                isPremiumRequiredSheetVisible = false,
                selectedProviderId = null,
                otpRequestStatus = OtpRequestStatus.IDLE,
                otpRequestRetrySeconds = null,
            )
            // Editing is allowed from anywhere except during OTP verification, so a verification
            // result is not dropped by the OTP destination checks of the result handlers.
            AuthV2Intent.EditPhone -> if (
                state.destination != AuthDestination.OTP ||
                state.otpEntry.status != OtpEntryStatus.VERIFYING
            ) {
                // Keeps the confirmed number and selected provider but discards OTP entry and any
                // pending request, so a new code needs ConfirmPhone to set REQUESTING again.
                state.copy(
                    destination = AuthDestination.PHONE,
                    isPhoneConfirmationVisible = false,
                    isPremiumRequiredSheetVisible = false,
                    otpRequestStatus = OtpRequestStatus.IDLE,
                    otpRequestRetrySeconds = null,
                    otpEntry = OtpEntryState(),
                )
            } else {
                state
            }
            AuthV2Intent.ConfirmPhone -> state.confirmPhone()
            is AuthV2Intent.OtpRequestAccepted -> state.otpRequestAccepted(
                deliveryUnknown = intent.deliveryUnknown,
            )
            is AuthV2Intent.OtpRequestFailed -> state.otpRequestFailed(intent)
            // Closing the sheet also forgets the selection, so ConfirmPhone cannot proceed until a
            // provider is chosen again.
            AuthV2Intent.DismissProviderSheet -> state.copy(
                isProviderSheetVisible = false,
                selectedProviderId = null,
            )
            // Only hides the sheet; BuyPremium then returns the state unchanged because it
            // requires the sheet to be visible.
            AuthV2Intent.DismissPremiumRequiredSheet -> state.copy(
                isPremiumRequiredSheetVisible = false,
            )
            AuthV2Intent.ChooseAnotherProvider -> state.chooseAnotherProvider()
            AuthV2Intent.BuyPremium -> state.buyPremium()
            // Unconditional, and leaves any shown price in place, unlike BuyPremium which clears
            // it.
            AuthV2Intent.RetryPremiumPurchase -> state.copy(
                premiumPurchaseStatus = PremiumPurchaseUiStatus.STARTING,
            )
            // Only a purchase reporting ACTIVE_AWAITING_OTP_RETRY can move to PROCESSING, so a
            // second tap after the move is ignored.
            AuthV2Intent.RetryOtpAfterPremiumActivation -> if (
                state.premiumPurchaseStatus == PremiumPurchaseUiStatus.ACTIVE_AWAITING_OTP_RETRY
            ) {
                state.copy(
                    premiumPurchaseStatus = PremiumPurchaseUiStatus.PROCESSING,
                )
            } else {
                state
            }
            is AuthV2Intent.PremiumPurchaseStateChanged -> state.copy(
                premiumPurchaseStatus = intent.status,
                premiumLocalizedPrice = intent.localizedPrice,
            )
            is AuthV2Intent.PremiumOtpProviderReady -> state.copy(
                isProviderSheetVisible = false,
                isPremiumRequiredSheetVisible = false,
                premiumPurchaseStatus = PremiumPurchaseUiStatus.IDLE,
                selectedProviderId = intent.providerId,
                otpRequestStatus = OtpRequestStatus.REQUESTING,
                otpRequestRetrySeconds = null,
            )
            // Only the catalog returns to Loading; selectedProviderId is kept until
            // ProviderCatalogLoaded clears it.
            AuthV2Intent.RetryProviderCatalog -> state.copy(
                providerCatalog = OtpProviderCatalogState.Loading,
            )
            is AuthV2Intent.SelectProvider -> state.selectProvider(intent.providerId)
            is AuthV2Intent.ChangeOtpCode -> state.changeOtpCode(intent.value)
            AuthV2Intent.SubmitOtp -> state.submitOtp()
            is AuthV2Intent.OtpVerificationFailed -> state.otpVerificationFailed(intent)
            is AuthV2Intent.OtpVerificationUnavailable -> state.copy(
                otpEntry = state.otpEntry.copy(
                    status = OtpEntryStatus.SERVICE_UNAVAILABLE,
                    retrySecondsRemaining = intent.retryAfterSeconds.coerceAtLeast(0),
                ),
            )
            // Each tick decrements either the rate-limit countdown or the resend countdown, never
            // both; see tickOtpTimers.
            AuthV2Intent.OtpTimerTick -> state.tickOtpTimers()
            AuthV2Intent.ResendOtp -> state.resendOtp()
            is AuthV2Intent.OtpCodeResent -> state.otpCodeResent(
                resendAfterSeconds = intent.resendAfterSeconds,
                deliveryUnknown = intent.deliveryUnknown,
            )
            is AuthV2Intent.OtpResendFailed -> state.otpResendFailed(intent)
            is AuthV2Intent.AuthenticationSucceeded -> state.authenticationSucceeded(intent)
            is AuthV2Intent.AccountBlocked -> state.copy(
                destination = AuthDestination.ACCOUNT_BLOCKED,
                otpRequestStatus = OtpRequestStatus.IDLE,
                otpRequestRetrySeconds = null,
                otpEntry = OtpEntryState(),
                accountRestriction = intent.restriction,
            )
            is AuthV2Intent.BackupCatalogLoaded -> state.acceptBackupCatalog(intent.backups)
            // A failed catalog load is recorded only while the user is still on BACKUP_SOURCE;
            // results arriving after leaving it are ignored.
            AuthV2Intent.BackupCatalogFailed -> if (
                state.destination == AuthDestination.BACKUP_SOURCE
            ) {
                state.copy(backupCatalog = AuthBackupCatalogState.Unavailable)
            } else {
                state
            }
            // Reloading is likewise limited to BACKUP_SOURCE.
            AuthV2Intent.RetryBackupCatalog -> if (
                state.destination == AuthDestination.BACKUP_SOURCE
            ) {
                state.copy(backupCatalog = AuthBackupCatalogState.Loading)
            } else {
                state
            }
            is AuthV2Intent.SelectBackup -> state.selectBackup(intent.stableId)
            // Choosing a local file and the start of its inspection set the same flags, so either
            // order of the two intents leaves the same state.
            AuthV2Intent.ChooseLocalBackup -> if (
                state.destination == AuthDestination.BACKUP_SOURCE
            ) {
                state.copy(
                    isLocalBackupInspecting = true,
                    backupError = null,
                )
            } else {
                state
            }
            AuthV2Intent.LocalBackupInspectionStarted -> if (
                state.destination == AuthDestination.BACKUP_SOURCE
            ) {
                state.copy(
                    isLocalBackupInspecting = true,
                    backupError = null,
                )
            } else {
                state
            }
            // Accepted from any destination and leaves any earlier backupError in place.
            AuthV2Intent.LocalBackupSelectionCancelled -> state.copy(
                isLocalBackupInspecting = false,
            )
            is AuthV2Intent.LocalBackupInspected -> state.acceptLocalBackup(intent.backup)
            is AuthV2Intent.BackupOperationFailed -> if (
                state.destination == AuthDestination.BACKUP_SOURCE ||
                state.destination == AuthDestination.BACKUP_PROGRESS
            ) {
                // During restore the phase becomes FAILED, which enables ReturnToBackupDetails and
                // Back; on BACKUP_SOURCE the restore state is kept and only the error and
                // inspection flag change.
                state.copy(
                    backupRestore = if (state.destination == AuthDestination.BACKUP_PROGRESS) {
                        state.backupRestore.copy(
                            phase = AuthBackupRestorePhase.FAILED,
                        )
                    } else {
                        state.backupRestore
                    },
                    isLocalBackupInspecting = false,
                    backupError = intent.error,
                )
            } else {
                state
            }
            AuthV2Intent.ReturnToBackupDetails -> state.returnToBackupDetails()
            AuthV2Intent.StartBackupRestore -> state.startBackupRestore()
            // The passphrase dialog applies only to LOCAL backups; other sources start restoring
            // directly in startBackupRestore.
            AuthV2Intent.ShowBackupPassphrase -> if (
                state.selectedBackup?.source == AuthBackupSource.LOCAL
            ) {
                state.copy(
                    isBackupPassphraseVisible = true,
                    backupPassphraseInvalid = false,
                )
            } else {
                state
            }
            // Dismissing wipes the typed passphrase so it does not stay in state after the dialog
            // closes.
            AuthV2Intent.DismissBackupPassphrase -> state.copy(
                isBackupPassphraseVisible = false,
                backupPassphrase = "",
                backupPassphraseInvalid = false,
            )
            is AuthV2Intent.ChangeBackupPassphrase -> state.copy(
                backupPassphrase = AuthBackupPassphrase.normalize(intent.value),
                backupPassphraseInvalid = false,
            )
            AuthV2Intent.ConfirmBackupPassphrase -> state.confirmBackupPassphrase()
            is AuthV2Intent.BackupRestoreProgressed -> if (
                state.destination == AuthDestination.BACKUP_PROGRESS &&
                state.selectedBackup != null &&
                state.backupRestore.phase != AuthBackupRestorePhase.FAILED &&
                state.backupRestore.phase != AuthBackupRestorePhase.COMPLETE
            ) {
                // A negative total counts as zero, and processed bytes are clamped into 0..total;
                // e.g. total 1000 with processed 1200 stores 1000, and a negative total forces
                // processed to 0.
                val total = intent.totalBytes.coerceAtLeast(0L)
                val processed = intent.processedBytes.coerceIn(0L, total)
                // The whole restore state is replaced rather than merged; progress is clamped to
                // 0..100, so 130 becomes 100, and a negative ETA becomes 0 while null stays null.
                state.copy(
                    backupRestore = AuthBackupRestoreState(
                        phase = intent.phase,
                        processedBytes = processed,
                        totalBytes = total,
                        progressPercent = intent.progressPercent.coerceIn(0, 100),
                        etaSeconds = intent.etaSeconds?.coerceAtLeast(0),
                    ),
                )
            } else {
                // Updates after failure or completion, or with no backup selected, are dropped so
                // a late report cannot move the progress again.
                state
            }
            is AuthV2Intent.BackupRestoreCompleted -> if (
                state.destination == AuthDestination.BACKUP_PROGRESS &&
                state.backupRestore.phase != AuthBackupRestorePhase.FAILED
            ) {
                // Completion forces full progress by copying totalBytes into processedBytes and
                // records BACKUP_DECIDED; if a backup directory is still required,
                // continueAfterBackup waits until it is configured or skipped.
                state.copy(
                    checkpoint = AuthCheckpoint.BACKUP_DECIDED,
                    destination = AuthDestination.BACKUP_COMPLETE,
                    backupRestore = state.backupRestore.copy(
                        phase = AuthBackupRestorePhase.COMPLETE,
                        processedBytes = state.backupRestore.totalBytes,
                        progressPercent = 100,
                        etaSeconds = 0,
                    ),
                    isBackupDirectoryRequired = intent.requiresBackupDirectory,
                    isBackupDirectoryConfiguring = false,
                )
            } else {
                state
            }
            // Directory selection is offered only after completion and only while one is still
            // required.
            AuthV2Intent.ChooseFutureBackupDirectory -> if (
                state.destination == AuthDestination.BACKUP_COMPLETE &&
                state.isBackupDirectoryRequired
            ) {
                state.copy(
                    backupError = null,
                    isBackupDirectoryConfiguring = true,
                )
            } else {
                state
            }
            AuthV2Intent.FutureBackupDirectorySelectionCancelled -> state.copy(
                isBackupDirectoryConfiguring = false,
            )
            // Configured and skipped directories both clear the requirement, which is the
            // condition continueAfterBackup checks.
            AuthV2Intent.FutureBackupDirectoryConfigured -> state.copy(
                backupError = null,
                isBackupDirectoryRequired = false,
                isBackupDirectoryConfiguring = false,
            )
            is AuthV2Intent.FutureBackupDirectoryFailed -> state.copy(
                backupError = intent.error,
                isBackupDirectoryConfiguring = false,
            )
            AuthV2Intent.SkipFutureBackupDirectory -> state.copy(
                backupError = null,
                isBackupDirectoryRequired = false,
                isBackupDirectoryConfiguring = false,
            )
            AuthV2Intent.ContinueAfterBackupRestore -> state.continueAfterBackup()
            // The skip confirmation can be raised from the backup list or details, not during or
            // after a restore.
            AuthV2Intent.ShowSkipBackupConfirmation -> if (
                state.destination == AuthDestination.BACKUP_SOURCE ||
                state.destination == AuthDestination.BACKUP_DETAILS
            ) {
                state.copy(isSkipBackupConfirmationVisible = true)
            } else {
                state
            }
            AuthV2Intent.DismissSkipBackupConfirmation -> state.copy(
                isSkipBackupConfirmationVisible = false,
            )
            AuthV2Intent.ConfirmSkipBackup -> state.skipBackup()
            // Puts the user back on PHONE with passkeyStatus DELIVERY_UNKNOWN; that status is
            // outside the in-flight set, so OpenPasskeyLogin can start again, while
            // AttemptAutomaticPasskeyLogin cannot because it needs IDLE.
            AuthV2Intent.RestorePasskeyAuthenticationCompletion -> state.copy(
                destination = AuthDestination.PHONE,
                passkeyStatus = AuthPasskeyStatus.DELIVERY_UNKNOWN,
            )
            // Same for Google, but the error dialog is shown at once; OpenGoogleLogin accepts
            // DELIVERY_UNKNOWN and hides the dialog.
            AuthV2Intent.RestoreFederatedAuthenticationCompletion -> state.copy(
                destination = AuthDestination.PHONE,
                googleStatus = AuthGoogleStatus.DELIVERY_UNKNOWN,
                isGoogleLoginErrorVisible = true,
            )
            is AuthV2Intent.RestoreVerifiedSession -> {
                // A missing name becomes an empty string before editing normalization;
                // hasExistingProfile is true only if the intent says so and the normalized name
                // also passes validation.
                val profileName = AuthProfileName.forEditing(intent.existingProfileName ?: "")
                // Profile fields are rebuilt once so every resume stage below shares them; a null
                // or blank avatar URL falls back to initials.
                val restored = state.copy(
                    hasExistingProfile = intent.hasExistingProfile &&
                        AuthProfileName.isValid(AuthProfileName.normalized(profileName)),
                    profileName = profileName,
                    profileNameInvalid = false,
                    profileAvatar = intent.existingAvatarUrl
                        ?.takeIf { it.isNotBlank() }
                        ?.let { url -> AuthProfileAvatar.RemoteImage(url) }
                        ?: AuthProfileAvatar.Initials,
                    isProfileAvatarChanged = false,
                    isAvatarPickerVisible = false,
                    profileFinalizationStatus = AuthProfileFinalizationStatus.IDLE,
                )
                // Exhaustive over resume stages; each sets the checkpoint reached plus the screen
                // and statuses needed to continue from it.
                when (intent.stage) {
                    // The account is committed; an existing profile waits on ACCOUNT_SETUP with
                    // method discovery RUNNING, a new one lands on PROFILE with discovery IDLE.
                    // Both set profile finalization RUNNING, so name, avatar and ConfirmProfile
                    // changes are ignored until ProfileFinalized or ProfileFinalizationFailed.
                    AuthV2ResumeStage.PROFILE_FINALIZATION_REQUIRED -> restored.copy(
                        checkpoint = AuthCheckpoint.LOCAL_ACCOUNT_COMMITTED,
                        destination = if (restored.hasExistingProfile) {
                            AuthDestination.ACCOUNT_SETUP
                        } else {
                            AuthDestination.PROFILE
                        },
                        accountFinalizationStatus = AuthAccountFinalizationStatus.COMPLETE,
                        authMethodsDiscoveryStatus = if (restored.hasExistingProfile) {
                            AuthMethodsDiscoveryStatus.RUNNING
                        } else {
                            AuthMethodsDiscoveryStatus.IDLE
                        },
                        profileFinalizationStatus = AuthProfileFinalizationStatus.RUNNING,
                    )
                    // The backup is decided but the account is not; finalization is RUNNING so
                    // AccountFinalized or AccountFinalizationFailed can follow.
                    AuthV2ResumeStage.ACCOUNT_FINALIZATION_REQUIRED -> restored.copy(
                        checkpoint = AuthCheckpoint.BACKUP_DECIDED,
                        destination = AuthDestination.ACCOUNT_SETUP,
                        accountFinalizationStatus = AuthAccountFinalizationStatus.RUNNING,
                    )
                    // OTP is verified and the backup choice is still open, so the backup list
                    // restarts from Loading.
                    AuthV2ResumeStage.BACKUP_DECISION_REQUIRED -> restored.copy(
                        checkpoint = AuthCheckpoint.OTP_VERIFIED,
                        destination = AuthDestination.BACKUP_SOURCE,
                        backupCatalog = AuthBackupCatalogState.Loading,
                        accountFinalizationStatus = AuthAccountFinalizationStatus.IDLE,
                    )
                    // FAILED is the only status from which RetryAccountFinalization proceeds.
                    AuthV2ResumeStage.RECOVERY_UNAVAILABLE -> restored.copy(
                        checkpoint = AuthCheckpoint.BACKUP_DECIDED,
                        destination = AuthDestination.ACCOUNT_SETUP,
                        accountFinalizationStatus = AuthAccountFinalizationStatus.FAILED,
                    )
                }
            }
            // Retry is allowed only after a failure, so a duplicate tap while RUNNING does
            // nothing.
            AuthV2Intent.RetryAccountFinalization -> if (
                state.accountFinalizationStatus == AuthAccountFinalizationStatus.FAILED
            ) {
                state.copy(
                    destination = AuthDestination.ACCOUNT_SETUP,
                    accountFinalizationStatus = AuthAccountFinalizationStatus.RUNNING,
                )
            } else {
                state
            }
            // Accepted from any status; it starts method discovery and resets profile finalization
            // to IDLE, which finalizeExistingProfile requires before it runs.
            AuthV2Intent.AccountFinalized -> state.copy(
                checkpoint = AuthCheckpoint.LOCAL_ACCOUNT_COMMITTED,
                destination = AuthDestination.ACCOUNT_SETUP,
                authMethodsDiscoveryStatus = AuthMethodsDiscoveryStatus.RUNNING,
                backupError = null,
                accountFinalizationStatus = AuthAccountFinalizationStatus.COMPLETE,
                profileFinalizationStatus = AuthProfileFinalizationStatus.IDLE,
            )
            // A failure is honoured only while finalization is RUNNING, so it cannot overwrite
            // COMPLETE after AccountFinalized.
            AuthV2Intent.AccountFinalizationFailed -> if (
                state.accountFinalizationStatus == AuthAccountFinalizationStatus.RUNNING
            ) {
                state.copy(
                    destination = AuthDestination.ACCOUNT_SETUP,
                    accountFinalizationStatus = AuthAccountFinalizationStatus.FAILED,
                )
            } else {
                state
            }
            is AuthV2Intent.AuthMethodsDiscovered -> if (
                state.accountFinalizationStatus == AuthAccountFinalizationStatus.COMPLETE &&
                state.authMethodsDiscoveryStatus == AuthMethodsDiscoveryStatus.RUNNING &&
                (!state.hasExistingProfile ||
                    state.profileFinalizationStatus == AuthProfileFinalizationStatus.COMPLETE)
            ) {
                // Needs account finalization complete, discovery running and, for an existing
                // profile, its finalization complete; otherwise the result is dropped. The passkey
                // offer takes priority, e.g. both offers true shows PASSKEY_CREATE first and
                // skipping it moves to GOOGLE_LINK because shouldOfferGoogleLink is kept.
                state.copy(
                    destination = when {
                        intent.shouldOfferPasskeyCreation -> AuthDestination.PASSKEY_CREATE
                        intent.shouldOfferGoogleLink -> AuthDestination.GOOGLE_LINK
                        else -> state.destinationAfterCredentialOnboarding()
                    },
                    shouldOfferPasskeyCreation = intent.shouldOfferPasskeyCreation,
                    shouldOfferGoogleLink = intent.shouldOfferGoogleLink,
                    authMethodsDiscoveryStatus = AuthMethodsDiscoveryStatus.COMPLETE,
                    hasExistingPasskey = intent.hasPasskey,
                )
            } else {
                state
            }
            // Disables both offers; an existing profile stays on ACCOUNT_SETUP, since the same
            // guard already required its finalization to be COMPLETE, and a new profile goes to
            // PROFILE.
            AuthV2Intent.AuthMethodsDiscoveryFailed -> if (
                state.accountFinalizationStatus == AuthAccountFinalizationStatus.COMPLETE &&
                state.authMethodsDiscoveryStatus == AuthMethodsDiscoveryStatus.RUNNING &&
                (!state.hasExistingProfile ||
                    state.profileFinalizationStatus == AuthProfileFinalizationStatus.COMPLETE)
            ) {
                state.copy(
                    destination = if (state.hasExistingProfile) {
                        AuthDestination.ACCOUNT_SETUP
                    } else {
                        AuthDestination.PROFILE
                    },
                    shouldOfferPasskeyCreation = false,
                    shouldOfferGoogleLink = false,
                    authMethodsDiscoveryStatus = AuthMethodsDiscoveryStatus.COMPLETE,
                )
            } else {
                state
            }
            AuthV2Intent.FinalizeExistingProfile -> state.finalizeExistingProfile()
            is AuthV2Intent.ChangeProfileName -> if (
                state.profileFinalizationStatus != AuthProfileFinalizationStatus.RUNNING
            ) {
                // Any edit resets a FAILED or COMPLETE profile finalization to IDLE and clears the
                // invalid flag, so the profile must be confirmed again.
                state.copy(
                    profileName = AuthProfileName.forEditing(intent.value),
                    profileNameInvalid = false,
                    profileFinalizationStatus = AuthProfileFinalizationStatus.IDLE,
                )
            } else {
                state
            }
            // The picker cannot open while finalization is running.
            AuthV2Intent.OpenAvatarPicker -> if (
                state.profileFinalizationStatus != AuthProfileFinalizationStatus.RUNNING
            ) {
                state.copy(isAvatarPickerVisible = true)
            } else {
                state
            }
            // Closing has no guard, so the picker can be dismissed in any status.
            AuthV2Intent.CloseAvatarPicker -> state.copy(isAvatarPickerVisible = false)
            is AuthV2Intent.SelectAvatar -> if (
                state.profileFinalizationStatus != AuthProfileFinalizationStatus.RUNNING
            ) {
                // Sets isProfileAvatarChanged, which RestoreVerifiedSession and
                // AuthenticationSucceeded reset to false.
                state.copy(
                    profileAvatar = intent.avatar,
                    isProfileAvatarChanged = true,
                    profileFinalizationStatus = AuthProfileFinalizationStatus.IDLE,
                )
            } else {
                state
            }
            AuthV2Intent.ConfirmProfile -> state.submitProfile()
            // Only a running finalization can complete; the checkpoint moves to PROFILE_CONFIRMED
            // while the destination stays as it is.
            AuthV2Intent.ProfileFinalized -> if (
                state.profileFinalizationStatus == AuthProfileFinalizationStatus.RUNNING
            ) {
                state.copy(
                    checkpoint = AuthCheckpoint.PROFILE_CONFIRMED,
                    profileNameInvalid = false,
                    isAvatarPickerVisible = false,
                    profileFinalizationStatus = AuthProfileFinalizationStatus.COMPLETE,
                )
            } else {
                state
            }
            // An existing profile finalizing from ACCOUNT_SETUP moves to PROFILE so the user can
            // edit it; on any other screen the destination stays.
            AuthV2Intent.ProfileFinalizationFailed -> if (
                state.profileFinalizationStatus == AuthProfileFinalizationStatus.RUNNING
            ) {
                state.copy(
                    destination = if (
                        state.destination == AuthDestination.ACCOUNT_SETUP &&
                        state.hasExistingProfile
                    ) {
                        AuthDestination.PROFILE
                    } else {
                        state.destination
                    },
                    profileFinalizationStatus = AuthProfileFinalizationStatus.FAILED,
                )
            } else {
                state
            }
            // Finish leaves the state untouched.
            AuthV2Intent.Finish -> state
            AuthV2Intent.Back -> state.navigateBack()
            is AuthV2Intent.TransferFinished -> {
                // A successful transfer goes straight to PHONE at PERMISSIONS_REVIEWED, a failed
                // one restarts at WELCOME; both clear the pending action so completePermissions no
                // longer routes to TRANSFER.
                val recovered = intent.success
                state.copy(
                    checkpoint = if (recovered) {
                        AuthCheckpoint.PERMISSIONS_REVIEWED
                    } else {
                        AuthCheckpoint.STARTED
                    },
                    destination = if (recovered) {
                        AuthDestination.PHONE
                    } else {
                        AuthDestination.WELCOME
                    },
                    pendingWelcomeAction = null,
                )
            }
            is AuthV2Intent.ProviderCatalogLoaded ->
                state.copy(
                    providerCatalog = OtpProviderCatalogState.Ready(intent.catalog),
                    selectedProviderId = null,
                )
            // selectedProviderId is kept, but buyPremium, confirmPhone, selectProvider and
            // submitPhone all return early when the catalog is not Ready.
            AuthV2Intent.ProviderCatalogFailed ->
                state.copy(providerCatalog = OtpProviderCatalogState.Unavailable)
        }
    }

    /**
     * The option lookup result is discarded; it only requires the selected provider to exist in a
     * Ready catalog before the sheet check.
     */
    private fun AuthV2State.buyPremium(): AuthV2State {
        (providerCatalog as? OtpProviderCatalogState.Ready)
            ?.catalog
            ?.options
            ?.firstOrNull { it.id == selectedProviderId }
            ?: return this
        if (!isPremiumRequiredSheetVisible) return this
        // Starts the purchase with no price until PremiumPurchaseStateChanged supplies one.
        return copy(
            isPremiumRequiredSheetVisible = false,
            premiumPurchaseStatus = PremiumPurchaseUiStatus.STARTING,
            premiumLocalizedPrice = null,
        )
    }

    /**
     * Needs a validated number, a Ready catalog and a selected provider from it, as set by
     * SelectProvider or submitPhone. Moving to REQUESTING is what lets OtpRequestAccepted and
     * OtpRequestFailed take effect later.
     */
    private fun AuthV2State.confirmPhone(): AuthV2State {
        if (confirmedE164 == null) return this
        val catalog = (providerCatalog as? OtpProviderCatalogState.Ready)?.catalog
            ?: return this
        catalog.options.firstOrNull { it.id == selectedProviderId } ?: return this
        return copy(
            checkpoint = AuthCheckpoint.PHONE_CONFIRMED,
            destination = AuthDestination.PHONE,
            isPhoneConfirmationVisible = false,
            isPremiumRequiredSheetVisible = false,
            otpRequestStatus = OtpRequestStatus.REQUESTING,
            otpRequestRetrySeconds = null,
        )
    }

    /**
     * Selection comes only from a Ready catalog while on BACKUP_SOURCE; an unknown id returns the
     * state unchanged. The new restore state starts from the backup size, or 0 when the size is
     * null.
     */
    private fun AuthV2State.selectBackup(stableId: String): AuthV2State {
        if (destination != AuthDestination.BACKUP_SOURCE) return this
        val backup = (backupCatalog as? AuthBackupCatalogState.Ready)
            ?.backups
            ?.firstOrNull { it.stableId == stableId }
            ?: return this
        return copy(
            destination = AuthDestination.BACKUP_DETAILS,
            selectedBackup = backup,
            backupRestore = AuthBackupRestoreState(totalBytes = backup.sizeBytes ?: 0L),
            isSkipBackupConfirmationVisible = false,
            backupError = null,
        )
    }

    /**
     * Rejects edits off the OTP screen, while verifying and while rate-limited; accepted input
     * keeps up to six digits, e.g. "12a34-5678" becomes "123456", and the status returns to
     * ENTERING, clearing INVALID_CODE or SERVICE_UNAVAILABLE.
     */
    private fun AuthV2State.changeOtpCode(value: String): AuthV2State {
        if (
            destination != AuthDestination.OTP ||
            otpEntry.status == OtpEntryStatus.RATE_LIMITED ||
            otpEntry.status == OtpEntryStatus.VERIFYING
        ) {
            return this
        }
        return copy(
            otpEntry = otpEntry.copy(
                code = value.filter(Char::isDigit).take(6),
                status = OtpEntryStatus.ENTERING,
            ),
        )
    }

    private fun AuthV2State.selectWelcomeAction(
        intent: AuthV2Intent.SelectWelcomeAction,
    ): AuthV2State {
        // toPermissionDecision keeps NOT_REQUESTED for a permission never asked, so a missing
        // grant before any request is not counted as DENIED.
        val afterSelection = copy(
            pendingWelcomeAction = intent.action,
            notificationPermission = intent.notificationsGranted.toPermissionDecision(
                previous = notificationPermission,
            ),
            contactsPermission = intent.contactsGranted.toPermissionDecision(
                previous = contactsPermission,
            ),
        )
        // With both granted, completePermissions routes by the chosen action, e.g. TRANSFER stays
        // on WELCOME; otherwise the PERMISSIONS screen is shown.
        return if (intent.notificationsGranted && intent.contactsGranted) {
            afterSelection.completePermissions()
        } else {
            afterSelection.copy(
                checkpoint = AuthCheckpoint.WELCOME_ACCEPTED,
                destination = AuthDestination.PERMISSIONS,
            )
        }
    }

    /**
     * Only from PROFILE and not while running; an invalid normalized name sets the error flag and
     * keeps the typed text, while a valid one replaces it with the normalized form and starts
     * finalization.
     */
    private fun AuthV2State.submitProfile(): AuthV2State {
        if (
            destination != AuthDestination.PROFILE ||
            profileFinalizationStatus == AuthProfileFinalizationStatus.RUNNING
        ) return this
        val normalizedName = AuthProfileName.normalized(profileName)
        if (!AuthProfileName.isValid(normalizedName)) {
            return copy(profileNameInvalid = true)
        }
        return copy(
            profileName = normalizedName,
            profileNameInvalid = false,
            isAvatarPickerVisible = false,
            profileFinalizationStatus = AuthProfileFinalizationStatus.RUNNING,
        )
    }

    /**
     * Resets all credential-offer and backup state from any earlier attempt and starts at
     * BACKUP_SOURCE with the catalog loading. Unlike RestoreVerifiedSession, hasExistingProfile
     * depends only on whether the normalized name is valid. Account and profile finalization
     * statuses are not changed here.
     */
    private fun AuthV2State.authenticationSucceeded(
        intent: AuthV2Intent.AuthenticationSucceeded,
    ): AuthV2State {
        val name = AuthProfileName.forEditing(intent.existingProfileName ?: "")
        val normalizedName = AuthProfileName.normalized(name)
        return copy(
            checkpoint = AuthCheckpoint.OTP_VERIFIED,
            destination = AuthDestination.BACKUP_SOURCE,
            shouldOfferPasskeyCreation = false,
            shouldOfferGoogleLink = false,
            passkeyStatus = AuthPasskeyStatus.IDLE,
            isPasskeyCreationErrorVisible = false,
            googleStatus = AuthGoogleStatus.IDLE,
            isGoogleLoginErrorVisible = false,
            authMethodsDiscoveryStatus = AuthMethodsDiscoveryStatus.IDLE,
            hasExistingPasskey = false,
            backupCatalog = AuthBackupCatalogState.Loading,
            selectedBackup = null,
            backupRestore = AuthBackupRestoreState(),
            isBackupPassphraseVisible = false,
            backupPassphrase = "",
            backupPassphraseInvalid = false,
            isSkipBackupConfirmationVisible = false,
            isLocalBackupInspecting = false,
            backupError = null,
            hasExistingProfile = AuthProfileName.isValid(normalizedName),
            profileName = name,
            profileNameInvalid = false,
            profileAvatar = intent.existingAvatarUrl
                ?.takeIf(String::isNotBlank)
                ?.let { url -> AuthProfileAvatar.RemoteImage(url) }
                ?: AuthProfileAvatar.Initials,
            isProfileAvatarChanged = false,
            isAvatarPickerVisible = false,
        )
    }

    /**
     * Runs only after AccountFinalized, while discovery is RUNNING and profile finalization IDLE
     * for an existing profile. If the stored name no longer validates, the profile is handled as
     * new: PROFILE with the error shown, and hasExistingProfile false lets AuthMethodsDiscovered
     * proceed without profile finalization.
     */
    private fun AuthV2State.finalizeExistingProfile(): AuthV2State {
        if (
            destination != AuthDestination.ACCOUNT_SETUP ||
            accountFinalizationStatus != AuthAccountFinalizationStatus.COMPLETE ||
            authMethodsDiscoveryStatus != AuthMethodsDiscoveryStatus.RUNNING ||
            !hasExistingProfile ||
            profileFinalizationStatus != AuthProfileFinalizationStatus.IDLE
        ) return this
        val normalizedName = AuthProfileName.normalized(profileName)
        if (!AuthProfileName.isValid(normalizedName)) {
            return copy(
                destination = AuthDestination.PROFILE,
                hasExistingProfile = false,
                profileNameInvalid = true,
            )
        }
        // AuthMethodsDiscovered waits on this finalization; ProfileFinalized then marks it
        // COMPLETE.
        return copy(
            profileName = normalizedName,
            profileNameInvalid = false,
            isAvatarPickerVisible = false,
            profileFinalizationStatus = AuthProfileFinalizationStatus.RUNNING,
        )
    }

    /**
     * Only LOCAL descriptors are accepted and only on BACKUP_SOURCE; the entry is appended at the
     * end of the list, and a catalog that was not Ready becomes a one-entry Ready catalog.
     */
    private fun AuthV2State.acceptLocalBackup(
        backup: AuthBackupDescriptor,
    ): AuthV2State {
        if (
            destination != AuthDestination.BACKUP_SOURCE ||
            backup.source != AuthBackupSource.LOCAL
        ) return this
        // A newly inspected local backup replaces any earlier local entry.
        val entries = (backupCatalog as? AuthBackupCatalogState.Ready)
            ?.backups
            .orEmpty()
            .filterNot { it.source == AuthBackupSource.LOCAL }
            .plus(backup)
        return copy(
            destination = AuthDestination.BACKUP_DETAILS,
            backupCatalog = AuthBackupCatalogState.Ready(entries),
            selectedBackup = backup,
            backupRestore = AuthBackupRestoreState(
                totalBytes = backup.sizeBytes ?: 0L,
            ),
            isLocalBackupInspecting = false,
            backupError = null,
        )
    }

    /**
     * LOCAL backups ask for the passphrase first; other sources start restoring at once.
     */
    private fun AuthV2State.startBackupRestore(): AuthV2State {
        if (destination != AuthDestination.BACKUP_DETAILS) return this
        val selected = selectedBackup ?: return this
        return if (selected.source == AuthBackupSource.LOCAL) {
            copy(
                isBackupPassphraseVisible = true,
                backupPassphraseInvalid = false,
            )
        } else {
            beginBackupRestore()
        }
    }

    /**
     * Works only while the dialog is open for a LOCAL backup; the passphrase stored by
     * ChangeBackupPassphrase must be exactly 30 characters, so 29 or 31 sets the invalid flag and
     * keeps the dialog open.
     */
    private fun AuthV2State.confirmBackupPassphrase(): AuthV2State {
        if (
            !isBackupPassphraseVisible ||
            selectedBackup?.source != AuthBackupSource.LOCAL
        ) return this
        return if (backupPassphrase.length == 30) {
            // The dialog is closed first, and beginBackupRestore then clears the passphrase.
            copy(
                isBackupPassphraseVisible = false,
                backupPassphraseInvalid = false,
            ).beginBackupRestore()
        } else {
            copy(backupPassphraseInvalid = true)
        }
    }

    /**
     * Shared by both start paths; it resets progress to PREPARING with the backup size as total, 0
     * when unknown, and wipes the passphrase.
     */
    private fun AuthV2State.beginBackupRestore(): AuthV2State =
        copy(
            destination = AuthDestination.BACKUP_PROGRESS,
            backupRestore = AuthBackupRestoreState(
                phase = AuthBackupRestorePhase.PREPARING,
                totalBytes = selectedBackup?.sizeBytes ?: 0L,
            ),
            backupPassphrase = "",
            isSkipBackupConfirmationVisible = false,
            backupError = null,
        )

    /**
     * Only a FAILED restore can return to details, with a fresh restore state; Back from
     * BACKUP_PROGRESS uses the same path.
     */
    private fun AuthV2State.returnToBackupDetails(): AuthV2State {
        if (
            destination != AuthDestination.BACKUP_PROGRESS ||
            backupRestore.phase != AuthBackupRestorePhase.FAILED
        ) return this
        return copy(
            destination = AuthDestination.BACKUP_DETAILS,
            backupRestore = AuthBackupRestoreState(
                totalBytes = selectedBackup?.sizeBytes ?: 0L,
            ),
            backupError = null,
        )
    }

    /**
     * Needs BACKUP_COMPLETE and no outstanding directory requirement, then hands over to account
     * finalization.
     */
    private fun AuthV2State.continueAfterBackup(): AuthV2State {
        if (
            destination != AuthDestination.BACKUP_COMPLETE ||
            isBackupDirectoryRequired
        ) return this
        return copy(
            checkpoint = AuthCheckpoint.BACKUP_DECIDED,
            destination = AuthDestination.ACCOUNT_SETUP,
            isBackupPassphraseVisible = false,
            backupPassphrase = "",
            accountFinalizationStatus = AuthAccountFinalizationStatus.RUNNING,
        )
    }

    /**
     * Off the backup screens the request only hides the confirmation; on them it discards every
     * backup choice and starts account finalization at BACKUP_DECIDED.
     */
    private fun AuthV2State.skipBackup(): AuthV2State {
        if (
            destination != AuthDestination.BACKUP_SOURCE &&
            destination != AuthDestination.BACKUP_DETAILS
        ) return copy(isSkipBackupConfirmationVisible = false)
        return copy(
            checkpoint = AuthCheckpoint.BACKUP_DECIDED,
            destination = AuthDestination.ACCOUNT_SETUP,
            selectedBackup = null,
            backupRestore = AuthBackupRestoreState(),
            isBackupPassphraseVisible = false,
            backupPassphrase = "",
            backupPassphraseInvalid = false,
            isSkipBackupConfirmationVisible = false,
            isLocalBackupInspecting = false,
            backupError = null,
            accountFinalizationStatus = AuthAccountFinalizationStatus.RUNNING,
        )
    }

    /**
     * Blank ids are dropped and duplicates keep their first occurrence, e.g. ids [a, "", a, b]
     * yield [a, b], so the id lookup in selectBackup finds one entry.
     */
    private fun AuthV2State.acceptBackupCatalog(
        backups: List<AuthBackupDescriptor>,
    ): AuthV2State {
        if (destination != AuthDestination.BACKUP_SOURCE) return this
        return copy(
            backupCatalog = AuthBackupCatalogState.Ready(
                backups
                    .filter { it.stableId.isNotBlank() }
                    .distinctBy(AuthBackupDescriptor::stableId),
            ),
        )
    }

    /**
     * Needs a Ready catalog containing the id and a validated number; it swaps the provider sheet
     * for the confirmation dialog.
     */
    private fun AuthV2State.selectProvider(providerId: String): AuthV2State {
        val catalog = (providerCatalog as? OtpProviderCatalogState.Ready)?.catalog
            ?: return this
        if (catalog.options.none { it.id == providerId }) return this
        if (confirmedE164 == null) return this
        return copy(
            isPhoneConfirmationVisible = true,
            isProviderSheetVisible = false,
            selectedProviderId = providerId,
        )
    }

    /**
     * Needs a validated number and a Ready catalog; an empty option list falls through to else and
     * leaves the state unchanged.
     */
    private fun AuthV2State.submitPhone(): AuthV2State {
        if (confirmedE164 == null) return this
        val options = (providerCatalog as? OtpProviderCatalogState.Ready)?.catalog?.options
            ?: return this
        return when {
            // A single provider is selected directly; several open the provider sheet.
            options.size == 1 -> copy(
                isPhoneConfirmationVisible = true,
                isProviderSheetVisible = false,
                selectedProviderId = options.single().id,
            )
            options.size > 1 -> copy(
                isPhoneConfirmationVisible = false,
                isProviderSheetVisible = true,
                selectedProviderId = null,
            )
            else -> this
        }
    }

    /**
     * Accepted only for a request in flight with a still-confirmed number; the OTP screen starts
     * with a fresh entry carrying the deliveryUnknown flag.
     */
    private fun AuthV2State.otpRequestAccepted(deliveryUnknown: Boolean): AuthV2State {
        if (otpRequestStatus != OtpRequestStatus.REQUESTING || confirmedE164 == null) return this
        return copy(
            checkpoint = AuthCheckpoint.PHONE_CONFIRMED,
            destination = AuthDestination.OTP,
            isPhoneConfirmationVisible = false,
            isProviderSheetVisible = false,
            isPremiumRequiredSheetVisible = false,
            premiumPurchaseStatus = PremiumPurchaseUiStatus.IDLE,
            premiumLocalizedPrice = null,
            otpRequestStatus = OtpRequestStatus.IDLE,
            otpRequestRetrySeconds = null,
            otpEntry = OtpEntryState(deliveryUnknown = deliveryUnknown),
        )
    }

    /**
     * Ignored unless a request is in flight. The provider sheet reopens only for
     * PROVIDER_UNAVAILABLE with more than one option, e.g. two providers reopen it and one does
     * not; PREMIUM_REQUIRED opens the premium sheet. A later report is ignored until a new request
     * sets REQUESTING.
     */
    private fun AuthV2State.otpRequestFailed(intent: AuthV2Intent.OtpRequestFailed): AuthV2State {
        if (otpRequestStatus != OtpRequestStatus.REQUESTING) return this
        val showProviderSheet = intent.status == OtpRequestStatus.PROVIDER_UNAVAILABLE &&
            ((providerCatalog as? OtpProviderCatalogState.Ready)?.catalog?.options?.size ?: 0) > 1
        return copy(
            isPhoneConfirmationVisible = false,
            isProviderSheetVisible = showProviderSheet,
            isPremiumRequiredSheetVisible = intent.status == OtpRequestStatus.PREMIUM_REQUIRED,
            otpRequestStatus = intent.status,
            otpRequestRetrySeconds = intent.retryAfterSeconds,
        )
    }

    /**
     * Verification starts only on OTP with a complete code and while neither verifying nor
     * rate-limited.
     */
    private fun AuthV2State.submitOtp(): AuthV2State {
        if (
            destination != AuthDestination.OTP ||
            !otpEntry.isCodeComplete ||
            otpEntry.status == OtpEntryStatus.VERIFYING ||
            otpEntry.status == OtpEntryStatus.RATE_LIMITED
        ) return this
        return copy(otpEntry = otpEntry.copy(status = OtpEntryStatus.VERIFYING))
    }

    /**
     * Each failure clears the typed code and counts an attempt; a rate limit lasts at least one
     * second, e.g. retryAfterSeconds 0 becomes 1, so RATE_LIMITED holds until at least the next
     * tick.
     */
    private fun AuthV2State.otpVerificationFailed(
        intent: AuthV2Intent.OtpVerificationFailed,
    ): AuthV2State {
        if (destination != AuthDestination.OTP) return this
        return copy(
            otpEntry = otpEntry.copy(
                code = "",
                status = if (intent.rateLimited) {
                    OtpEntryStatus.RATE_LIMITED
                } else {
                    OtpEntryStatus.INVALID_CODE
                },
                retrySecondsRemaining = if (intent.rateLimited) {
                    intent.retryAfterSeconds.coerceAtLeast(1)
                } else {
                    0
                },
                failedAttempts = otpEntry.failedAttempts + 1,
                isResending = false,
            ),
        )
    }

    /**
     * While rate-limited only the retry countdown drops; reaching 0 also resets the resend
     * countdown and failure count, e.g. 2 to 1 stays limited, 1 to 0 returns to ENTERING.
     * Otherwise only the resend countdown moves, floored at 0.
     */
    private fun AuthV2State.tickOtpTimers(): AuthV2State {
        if (destination != AuthDestination.OTP) return this
        return if (otpEntry.status == OtpEntryStatus.RATE_LIMITED) {
            val remaining = (otpEntry.retrySecondsRemaining - 1).coerceAtLeast(0)
            // Once the rate limit expires, entry starts over.
            val expired = remaining == 0
            copy(
                otpEntry = otpEntry.copy(
                    status = if (expired) OtpEntryStatus.ENTERING else otpEntry.status,
                    resendSecondsRemaining = if (expired) 0 else otpEntry.resendSecondsRemaining,
                    retrySecondsRemaining = remaining,
                    failedAttempts = if (expired) 0 else otpEntry.failedAttempts,
                ),
            )
        } else {
            copy(
                otpEntry = otpEntry.copy(
                    resendSecondsRemaining = (otpEntry.resendSecondsRemaining - 1).coerceAtLeast(0),
                ),
            )
        }
    }

    /**
     * Needs the OTP screen, no rate limit or verification, a finished resend countdown and no
     * resend already running; it clears the code and sets isResending, which otpResendFailed
     * requires.
     */
    private fun AuthV2State.resendOtp(): AuthV2State {
        if (
            destination != AuthDestination.OTP ||
            otpEntry.status == OtpEntryStatus.RATE_LIMITED ||
            otpEntry.status == OtpEntryStatus.VERIFYING ||
            otpEntry.resendSecondsRemaining != 0 ||
            otpEntry.isResending
        ) return this
        return copy(
            otpEntry = otpEntry.copy(
                code = "",
                status = OtpEntryStatus.ENTERING,
                isResending = true,
            ),
        )
    }

    /**
     * A resend result resets failures and the retry timer, starts a new resend countdown floored
     * at 0, and replaces deliveryUnknown.
     */
    private fun AuthV2State.otpCodeResent(
        resendAfterSeconds: Int,
        deliveryUnknown: Boolean,
    ): AuthV2State {
        if (destination != AuthDestination.OTP) return this
        return copy(
            otpEntry = otpEntry.copy(
                code = "",
                status = OtpEntryStatus.ENTERING,
                resendSecondsRemaining = resendAfterSeconds.coerceAtLeast(0),
                retrySecondsRemaining = 0,
                failedAttempts = 0,
                isResending = false,
                deliveryUnknown = deliveryUnknown,
            ),
        )
    }

    /**
     * Only an outstanding resend can fail; a rate limit waits at least one second like a failed
     * verification, other failures return to ENTERING, and failedAttempts is left as it is.
     */
    private fun AuthV2State.otpResendFailed(intent: AuthV2Intent.OtpResendFailed): AuthV2State {
        if (destination != AuthDestination.OTP || !otpEntry.isResending) return this
        return copy(
            otpEntry = otpEntry.copy(
                status = if (intent.rateLimited) {
                    OtpEntryStatus.RATE_LIMITED
                } else {
                    OtpEntryStatus.ENTERING
                },
                retrySecondsRemaining = if (intent.rateLimited) {
                    intent.retryAfterSeconds.coerceAtLeast(1)
                } else {
                    0
                },
                isResending = false,
            ),
        )
    }

    /**
     * Clears the selection and reopens the sheet only when a Ready catalog's
     * hasSelectableAlternativeTo check returns true; otherwise both sheets end up closed.
     */
    private fun AuthV2State.chooseAnotherProvider(): AuthV2State {
        val hasAlternative = (providerCatalog as? OtpProviderCatalogState.Ready)
            ?.catalog
            ?.hasSelectableAlternativeTo(selectedProviderId) == true
        return copy(
            isProviderSheetVisible = hasAlternative,
            isPremiumRequiredSheetVisible = false,
            selectedProviderId = null,
        )
    }

    /**
     * Refreshes both decisions without moving screens; a not-granted permission stays
     * NOT_REQUESTED if never asked, and any other previous value, including REQUESTING, becomes
     * DENIED.
     */
    private fun AuthV2State.syncPermissionStatus(
        intent: AuthV2Intent.SyncPermissionStatus,
    ): AuthV2State = copy(
        notificationPermission = intent.notificationsGranted.toPermissionDecision(
            previous = notificationPermission,
        ),
        contactsPermission = intent.contactsGranted.toPermissionDecision(
            previous = contactsPermission,
        ),
    )

    /**
     * Nothing changes while a request is in progress; both granted completes, anything else starts
     * the request sequence.
     */
    private fun AuthV2State.continueFromPermissions(): AuthV2State =
        if (
            notificationPermission == PermissionDecision.REQUESTING ||
            contactsPermission == PermissionDecision.REQUESTING
        ) {
            this
        } else if (
            notificationPermission == PermissionDecision.GRANTED &&
            contactsPermission == PermissionDecision.GRANTED
        ) {
            completePermissions()
        } else {
            beginPermissionSequence()
        }

    /**
     * Notifications come before contacts: the first permission not GRANTED, including a DENIED
     * one, becomes REQUESTING, one at a time.
     */
    private fun AuthV2State.beginPermissionSequence(): AuthV2State =
        when {
            notificationPermission == PermissionDecision.REQUESTING ||
                contactsPermission == PermissionDecision.REQUESTING -> this
            notificationPermission != PermissionDecision.GRANTED ->
                copy(notificationPermission = PermissionDecision.REQUESTING)
            contactsPermission != PermissionDecision.GRANTED ->
                copy(contactsPermission = PermissionDecision.REQUESTING)
            else -> this
        }

    /**
     * Once nothing is pending, a NOT_REQUESTED permission restarts the sequence, otherwise both
     * are terminal and permissions complete. E.g. notifications denied with contacts
     * NOT_REQUESTED: contacts become REQUESTING, so the state waits for the contacts result.
     */
    private fun AuthV2State.permissionResult(
        permission: AuthPermission,
        granted: Boolean,
    ): AuthV2State {
        val decision = if (granted) PermissionDecision.GRANTED else PermissionDecision.DENIED
        val updated = when (permission) {
            // After notifications, contacts are requested next unless already granted.
            AuthPermission.NOTIFICATIONS -> copy(
                notificationPermission = decision,
                contactsPermission = if (
                    contactsPermission == PermissionDecision.GRANTED ||
                    contactsPermission == PermissionDecision.REQUESTING
                ) {
                    contactsPermission
                } else {
                    PermissionDecision.REQUESTING
                },
            )
            AuthPermission.CONTACTS -> copy(contactsPermission = decision)
        }
        return if (
            updated.notificationPermission != PermissionDecision.REQUESTING &&
            updated.contactsPermission != PermissionDecision.REQUESTING
        ) {
            if (
                updated.notificationPermission == PermissionDecision.NOT_REQUESTED ||
                updated.contactsPermission == PermissionDecision.NOT_REQUESTED
            ) {
                updated.beginPermissionSequence()
            } else {
                updated.completePermissions()
            }
        } else {
            updated
        }
    }

    /**
     * Both permissions must be GRANTED or DENIED. No pending action counts as CONTINUE; TRANSFER
     * keeps the action and returns to WELCOME at checkpoint STARTED.
     */
    private fun AuthV2State.completePermissions(): AuthV2State {
        if (
            !notificationPermission.isTerminal() ||
            !contactsPermission.isTerminal()
        ) return this
        val action = pendingWelcomeAction ?: WelcomeAction.CONTINUE
        return when (action) {
            WelcomeAction.CONTINUE -> copy(
                checkpoint = AuthCheckpoint.PERMISSIONS_REVIEWED,
                destination = AuthDestination.PHONE,
                pendingWelcomeAction = null,
            )
            WelcomeAction.TRANSFER -> copy(
                checkpoint = AuthCheckpoint.STARTED,
                destination = AuthDestination.WELCOME,
                pendingWelcomeAction = WelcomeAction.TRANSFER,
            )
        }
    }

    /**
     * Back closes the topmost overlay first and otherwise steps to the previous screen; WELCOME,
     * ACCOUNT_BLOCKED, BACKUP_COMPLETE and ACCOUNT_SETUP ignore it.
     */
    private fun AuthV2State.navigateBack(): AuthV2State =
        when (destination) {
            AuthDestination.WELCOME,
            AuthDestination.ACCOUNT_BLOCKED,
            AuthDestination.BACKUP_COMPLETE,
            AuthDestination.ACCOUNT_SETUP,
            -> this
            AuthDestination.PERMISSIONS ->
                copy(
                    checkpoint = AuthCheckpoint.STARTED,
                    destination = AuthDestination.WELCOME,
                    pendingWelcomeAction = null,
                )
            // Overlays close in order premium sheet, confirmation, provider sheet; leaving PHONE
            // returns to WELCOME without clearing the typed number.
            AuthDestination.PHONE -> when {
                isPremiumRequiredSheetVisible -> copy(isPremiumRequiredSheetVisible = false)
                isPhoneConfirmationVisible -> copy(isPhoneConfirmationVisible = false)
                isProviderSheetVisible -> copy(
                    isProviderSheetVisible = false,
                    selectedProviderId = null,
                )
                else -> copy(
                    checkpoint = AuthCheckpoint.STARTED,
                    destination = AuthDestination.WELCOME,
                    pendingWelcomeAction = null,
                )
            }
            AuthDestination.COUNTRY_PICKER ->
                copy(destination = AuthDestination.PHONE)
            // The OTP screen cannot be left mid-verification; otherwise the entry is discarded and
            // the checkpoint drops back to PHONE_ENTERED.
            AuthDestination.OTP -> if (otpEntry.status == OtpEntryStatus.VERIFYING) {
                this
            } else {
                copy(
                    checkpoint = AuthCheckpoint.PHONE_ENTERED,
                    destination = AuthDestination.PHONE,
                    otpEntry = OtpEntryState(),
                )
            }
            // Back only closes the skip confirmation; the backup source screen itself cannot be
            // left with Back.
            AuthDestination.BACKUP_SOURCE -> if (isSkipBackupConfirmationVisible) {
                copy(isSkipBackupConfirmationVisible = false)
            } else {
                this
            }
            // Closes the passphrase dialog, then the skip confirmation, then returns to the list
            // with restore state and error cleared while selectedBackup is kept.
            AuthDestination.BACKUP_DETAILS -> when {
                isBackupPassphraseVisible -> copy(
                    isBackupPassphraseVisible = false,
                    backupPassphrase = "",
                    backupPassphraseInvalid = false,
                )
                isSkipBackupConfirmationVisible ->
                    copy(isSkipBackupConfirmationVisible = false)
                else -> copy(
                    destination = AuthDestination.BACKUP_SOURCE,
                    backupRestore = AuthBackupRestoreState(),
                    backupError = null,
                )
            }
            // Only a failed restore can be backed out of; a running one is not interrupted.
            AuthDestination.BACKUP_PROGRESS ->
                if (backupRestore.phase == AuthBackupRestorePhase.FAILED) {
                    returnToBackupDetails()
                } else {
                    this
                }
            // Back on a credential offer acts like skipping it.
            AuthDestination.PASSKEY_CREATE -> copy(
                destination = destinationAfterCredentialOffer(),
                shouldOfferPasskeyCreation = false,
                passkeyStatus = AuthPasskeyStatus.IDLE,
                isPasskeyCreationErrorVisible = false,
            )
            AuthDestination.GOOGLE_LINK -> copy(
                destination = destinationAfterCredentialOnboarding(),
                shouldOfferGoogleLink = false,
                googleStatus = AuthGoogleStatus.IDLE,
                isGoogleLoginErrorVisible = false,
            )
            // PROFILE has no previous screen; Back only closes the avatar picker.
            AuthDestination.PROFILE -> if (isAvatarPickerVisible) {
                copy(isAvatarPickerVisible = false)
            } else {
                this
            }
        }

    /**
     * The Google link offer comes next when still pending; otherwise onboarding ends through
     * destinationAfterCredentialOnboarding.
     */
    private fun AuthV2State.destinationAfterCredentialOffer():
        AuthDestination = when {
        shouldOfferGoogleLink -> AuthDestination.GOOGLE_LINK
        else -> destinationAfterCredentialOnboarding()
    }

    /**
     * An existing profile whose finalization is COMPLETE keeps the current destination, read from
     * the unmodified receiver in every call here; every other case goes to PROFILE.
     */
    private fun AuthV2State.destinationAfterCredentialOnboarding():
        AuthDestination = if (
        hasExistingProfile &&
        profileFinalizationStatus == AuthProfileFinalizationStatus.COMPLETE
    ) {
        destination
    } else {
        AuthDestination.PROFILE
    }

    /**
     * Any status other than IDLE and the three in-flight ones counts as an error that shows the
     * creation error dialog.
     */
    private fun AuthPasskeyStatus.isPasskeyCreationError(): Boolean =
        this !in setOf(
            AuthPasskeyStatus.IDLE,
            AuthPasskeyStatus.PREPARING,
            AuthPasskeyStatus.AWAITING_SYSTEM_UI,
            AuthPasskeyStatus.COMPLETING,
        )

    /**
     * GRANTED and DENIED are final; NOT_REQUESTED and REQUESTING are not, so completePermissions
     * waits on them.
     */
    private fun PermissionDecision.isTerminal(): Boolean =
        this == PermissionDecision.GRANTED || this == PermissionDecision.DENIED

    /**
     * A grant always wins; a non-grant keeps NOT_REQUESTED and turns any other previous value,
     * including GRANTED, into DENIED.
     */
    private fun Boolean.toPermissionDecision(previous: PermissionDecision): PermissionDecision =
        when {
            this -> PermissionDecision.GRANTED
            previous == PermissionDecision.NOT_REQUESTED -> PermissionDecision.NOT_REQUESTED
            else -> PermissionDecision.DENIED
        }
}
