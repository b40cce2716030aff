/*
 * Defines, as one closed set of immutable values, every event and user action that an
 * authentication flow can receive. The flow covers permissions, phone and one-time-code entry,
 * passkey and Google sign-in, provider and premium handling, profile setup and backup restore.
 * Cases that carry no data are singleton data objects, and cases with data are data classes that
 * compare by value. Because the interface is sealed, a `when` over it can cover every case without
 * an `else`.
 */
package org.elvefen.authv2.domain

/**
 * Every implementation has to sit in this module and package, so adding a case makes each
 * exhaustive `when` over this type fail to compile until it handles the new case.
 */
sealed interface AuthV2Intent {
    /**
     * Both permission flags travel together, so one value records the full permission snapshot
     * rather than one permission at a time.
     */
    data class SyncPermissionStatus(
        val notificationsGranted: Boolean,
        val contactsGranted: Boolean
    ) : AuthV2Intent

    data class PermissionResult(val permission: AuthPermission, val granted: Boolean) : AuthV2Intent

    /**
     * As a data object, this case is a single instance whose `toString` prints its bare name, so
     * it can be matched with `is` or compared with `==`.
     */
    data object ContinueFromPermissions : AuthV2Intent

    /**
     * It carries the same two permission flags as `SyncPermissionStatus` alongside the chosen
     * action, so whatever handles it gets the permission state in the same event.
     */
    data class SelectWelcomeAction(
        val action: WelcomeAction,
        val notificationsGranted: Boolean,
        val contactsGranted: Boolean
    ) : AuthV2Intent

    data object BuyPremium : AuthV2Intent

    data object ChooseLocalBackup : AuthV2Intent

    data object OpenCountryPicker : AuthV2Intent

    data class SelectCountry(val country: CountrySelection) : AuthV2Intent

    data class ChangeNationalNumber(val value: String) : AuthV2Intent

    data object SubmitPhone : AuthV2Intent

    data object ConfirmPhone : AuthV2Intent

    data class PhoneNumberPossible(
        val e164: String,
        val internationalDisplay: String
    ) : AuthV2Intent

    data object PhoneNumberImpossible : AuthV2Intent

    /**
     * `deliveryUnknown` defaults to false, so `OtpRequestAccepted()` reports a known delivery.
     */
    data class OtpRequestAccepted(
        val deliveryUnknown: Boolean = false,
    ) : AuthV2Intent

    /**
     * `retryAfterSeconds` here is a nullable `Long` that defaults to null. The resend and
     * verification failures below use a non-null `Int` that defaults to 0, so moving a value
     * between them needs an explicit conversion.
     */
    data class OtpRequestFailed(
        val status: OtpRequestStatus,
        val retryAfterSeconds: Long? = null,
    ) : AuthV2Intent

    data class ChangeOtpCode(val value: String) : AuthV2Intent

    data object SubmitOtp : AuthV2Intent

    data object ResendOtp : AuthV2Intent

    /**
     * `resendAfterSeconds` has no default, so every successful resend must state its wait.
     */
    data class OtpCodeResent(
        val resendAfterSeconds: Int,
        val deliveryUnknown: Boolean = false,
    ) : AuthV2Intent

    /**
     * With a default of 0, an omitted `retryAfterSeconds` cannot be told apart from an explicit
     * zero-second wait.
     */
    data class OtpResendFailed(
        val rateLimited: Boolean,
        val retryAfterSeconds: Int = 0,
    ) : AuthV2Intent

    data class OtpVerificationFailed(
        val rateLimited: Boolean,
        val retryAfterSeconds: Int = 0,
    ) : AuthV2Intent

    data class OtpVerificationUnavailable(
        val retryAfterSeconds: Int = 0,
    ) : AuthV2Intent

    data object OtpTimerTick : AuthV2Intent

    data object EditPhone : AuthV2Intent

    /**
     * Either field may be null on its own, so a name can arrive without an avatar URL and the
     * reverse.
     */
    data class AuthenticationSucceeded(
        val existingProfileName: String?,
        val existingAvatarUrl: String?
    ) : AuthV2Intent

    data class TransferFinished(val success: Boolean) : AuthV2Intent

    data object CreatePasskey : AuthV2Intent

    data object PasskeyPlatformPromptShown : AuthV2Intent

    data object PasskeyCompletionStarted : AuthV2Intent

    data object PasskeyCreationSucceeded : AuthV2Intent

    data class PasskeyCreationFailed(val status: AuthPasskeyStatus) : AuthV2Intent

    data object SkipPasskeyCreation : AuthV2Intent

    data object DismissPasskeyCreationError : AuthV2Intent

    data object OpenGoogleLogin : AuthV2Intent

    data object GoogleSubmissionStarted : AuthV2Intent

    data object DismissGoogleLoginError : AuthV2Intent

    data class GoogleAuthenticationFailed(val status: AuthGoogleStatus) : AuthV2Intent

    data object AuthMethodsDiscoveryFailed : AuthV2Intent

    data class AccountBlocked(
        val restriction: AccountRestriction
    ) : AuthV2Intent

    data object OpenPasskeyLogin : AuthV2Intent

    data class PasskeyAuthenticationFailed(val status: AuthPasskeyStatus) : AuthV2Intent

    data object DismissPasskeyLoginError : AuthV2Intent

    data object AttemptAutomaticPasskeyLogin : AuthV2Intent

    data class ChangeProfileName(val value: String) : AuthV2Intent

    data object OpenAvatarPicker : AuthV2Intent

    data object CloseAvatarPicker : AuthV2Intent

    data class SelectAvatar(val avatar: AuthProfileAvatar) : AuthV2Intent

    data object ConfirmProfile : AuthV2Intent

    data object FinalizeExistingProfile : AuthV2Intent

    data object ProfileFinalized : AuthV2Intent

    data object ProfileFinalizationFailed : AuthV2Intent

    data object LinkGoogle : AuthV2Intent

    data object GoogleLinkSucceeded : AuthV2Intent

    data object SkipGoogleLink : AuthV2Intent

    data object Finish : AuthV2Intent

    /**
     * `hasExistingProfile` is computed from the name when it is not passed. For example, null or "
     * " gives false and "Ana" gives true. A caller may still pass it explicitly and so contradict
     * the name. `copy(existingProfileName = null)` keeps the old flag, because `copy` defaults to
     * the current field values rather than re-running this expression.
     */
    data class RestoreVerifiedSession(
        val stage: AuthV2ResumeStage,
        val existingProfileName: String?,
        val existingAvatarUrl: String?,
        val hasExistingProfile: Boolean = !existingProfileName.isNullOrBlank()
    ) : AuthV2Intent

    data object RestorePasskeyAuthenticationCompletion : AuthV2Intent

    data object RestoreFederatedAuthenticationCompletion : AuthV2Intent

    data object DismissPremiumRequiredSheet : AuthV2Intent

    data object ChooseAnotherProvider : AuthV2Intent

    data object ProviderCatalogFailed : AuthV2Intent

    data class ProviderCatalogLoaded(val catalog: OtpProviderCatalog) : AuthV2Intent

    data class SelectProvider(val providerId: String) : AuthV2Intent

    data object DismissProviderSheet : AuthV2Intent

    /**
     * `localizedPrice` defaults to null, so a status change can be sent without any price text.
     */
    data class PremiumPurchaseStateChanged(
        val status: PremiumPurchaseUiStatus,
        val localizedPrice: String? = null
    ) : AuthV2Intent

    data class PremiumOtpProviderReady(val providerId: String) : AuthV2Intent

    data object RetryPremiumPurchase : AuthV2Intent

    data object RetryProviderCatalog : AuthV2Intent

    data object RetryOtpAfterPremiumActivation : AuthV2Intent

    data class AuthMethodsDiscovered(
        val hasPasskey: Boolean,
        val shouldOfferPasskeyCreation: Boolean,
        val shouldOfferGoogleLink: Boolean
    ) : AuthV2Intent

    data object StartBackupRestore : AuthV2Intent

    data class LocalBackupInspected(val backup: AuthBackupDescriptor) : AuthV2Intent

    data object LocalBackupInspectionStarted : AuthV2Intent

    data object LocalBackupSelectionCancelled : AuthV2Intent

    data class BackupCatalogLoaded(val backups: List<AuthBackupDescriptor>) : AuthV2Intent

    data object BackupCatalogFailed : AuthV2Intent

    data object RetryBackupCatalog : AuthV2Intent

    data class SelectBackup(val stableId: String) : AuthV2Intent

    data object ShowBackupPassphrase : AuthV2Intent

    data class ChangeBackupPassphrase(val value: String) : AuthV2Intent

    data object ConfirmBackupPassphrase : AuthV2Intent

    data object DismissBackupPassphrase : AuthV2Intent

    data object Back : AuthV2Intent

    /**
     * The type does not relate the byte counts to `progressPercent`, so the percentage is whatever
     * the sender computed. `etaSeconds` is null when no estimate is supplied.
     */
    data class BackupRestoreProgressed(
        val phase: AuthBackupRestorePhase,
        val processedBytes: Long,
        val totalBytes: Long,
        val progressPercent: Int,
        val etaSeconds: Int?
    ) : AuthV2Intent

    /**
     * `requiresBackupDirectory` defaults to false, so `BackupRestoreCompleted()` signals no
     * directory need.
     */
    data class BackupRestoreCompleted(val requiresBackupDirectory: Boolean = false) : AuthV2Intent

    data class BackupOperationFailed(val error: AuthBackupError) : AuthV2Intent

    data object ReturnToBackupDetails : AuthV2Intent

    data object ChooseFutureBackupDirectory : AuthV2Intent

    data object FutureBackupDirectoryConfigured : AuthV2Intent

    data object FutureBackupDirectorySelectionCancelled : AuthV2Intent

    data class FutureBackupDirectoryFailed(val error: AuthBackupError) : AuthV2Intent

    data object SkipFutureBackupDirectory : AuthV2Intent

    data object ContinueAfterBackupRestore : AuthV2Intent

    data object AccountFinalized : AuthV2Intent

    data object AccountFinalizationFailed : AuthV2Intent

    data object RetryAccountFinalization : AuthV2Intent

    data object ShowSkipBackupConfirmation : AuthV2Intent

    data object DismissSkipBackupConfirmation : AuthV2Intent

    data object ConfirmSkipBackup : AuthV2Intent
}
