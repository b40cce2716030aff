package org.elvefen.authv2.ui

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import org.elvefen.authv2.data.AuthMethodsRepository
import org.elvefen.authv2.data.AuthV2AccountFinalizer
import org.elvefen.authv2.data.AuthV2ProfileFinalizer
import org.elvefen.authv2.data.CloudBackupGateway
import org.elvefen.authv2.data.FederatedAuthenticationGateway
import org.elvefen.authv2.data.LocalBackupGateway
import org.elvefen.authv2.data.OtpAuthGateway
import org.elvefen.authv2.data.OtpProviderCatalogGateway
import org.elvefen.authv2.data.OtpVerificationGateway
import org.elvefen.authv2.data.PasskeyGateway
import org.elvefen.authv2.data.PhoneNumberValidator
import org.elvefen.authv2.data.PreAuthPremiumPurchaseProcessor
import org.elvefen.authv2.domain.AccountRestriction
import org.elvefen.authv2.domain.AuthCheckpoint
import org.elvefen.authv2.domain.AuthDestination
import org.elvefen.authv2.domain.AuthV2EntryMode
import org.elvefen.authv2.domain.AuthV2State
import org.elvefen.authv2.domain.CountrySelection
import org.elvefen.authv2.domain.WelcomeAction
import org.elvefen.authv2.domain.restorableWithoutSensitiveStorage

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
    internal val localBackupGateway: LocalBackupGateway,
    internal val cloudBackupGateway: CloudBackupGateway? = null,
    private val phoneNumberValidator: PhoneNumberValidator,
    initialCountry: CountrySelection,
    entryMode: AuthV2EntryMode,
    internal val isPasskeySupported: Boolean,
    private val passkeyDisplayName: String,
    internal val passkeyE164Hint: String?,
    initialNationalNumber: String,
    initialDestination: AuthDestination?,
) : ViewModel() {

    private fun savedCheckpoint(): AuthCheckpoint? {
        // A missing key returns null before any parsing.
        val name = savedStateHandle.get<String>("auth_v2_checkpoint") ?: return null
        // An unknown or renamed constant name makes valueOf throw; runCatching turns that into
        // null, so stale saved state starts the flow fresh instead of crashing.
        val checkpoint = runCatching { AuthCheckpoint.valueOf(name) }.getOrNull() ?: return null
        // The parsed checkpoint is returned only through restorableWithoutSensitiveStorage, never
        // as read.
        return checkpoint.restorableWithoutSensitiveStorage()
    }

    private fun savedWelcomeAction(): WelcomeAction? {
        val name = savedStateHandle.get<String>("auth_v2_pending_welcome_action") ?: return null
        // Same rule as the checkpoint: an absent or unparseable name yields null, never an
        // exception.
        return runCatching { WelcomeAction.valueOf(name) }.getOrNull()
    }

    private fun savedAccountRestriction(): AccountRestriction? {
        // The presence flag decides everything: if it is absent or false, null is returned even
        // when individual restriction keys remain in the handle. Each field below may still be
        // null on its own.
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
        // This when has no else branch, so a new AuthDestination will not compile until it is
        // placed in one of these groups.
        return when (destination) {
            AuthDestination.WELCOME,
            AuthDestination.ACCOUNT_BLOCKED,
            -> true
            // An open skip-backup confirmation takes the back press first.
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

    /**
     * Outside re-registration this never blocks, whatever the destination.
     */
    private fun AuthV2State.blocksReRegistrationExit(): Boolean {
        if (entryMode != AuthV2EntryMode.RE_REGISTRATION) return false
        // This when is also exhaustive with no else; keep its groups in step with backExitsAuth.
        return when (destination) {
            // On PHONE, exit is blocked only when no confirmation, provider sheet or
            // premium-required sheet is open; any one of them takes the back press first.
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

    companion object {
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
            // createSavedStateHandle runs inside the initializer, so each instance gets the handle
            // scoped to its own owner and restored checkpoints survive process death.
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

    /**
     * This is a plain class, not a data class, so equality is by identity and no field-revealing
     * toString is generated.
     */
    class PremiumOtpContinuation(
        val localId: String,
        val phoneE164: String,
        val otpProviderId: String,
    ) {
        /**
         * The phone number and ids are never printed, so logging or string interpolation cannot
         * expose them.
         */
        override fun toString(): String {
            return "PremiumOtpContinuation(<redacted>)"
        }
    }
}
