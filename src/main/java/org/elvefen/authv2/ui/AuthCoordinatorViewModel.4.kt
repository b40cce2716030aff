package org.elvefen.authv2.ui

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.elvefen.authv2.data.CountryCatalog
import org.elvefen.authv2.data.OtpAuthGateway
import org.elvefen.authv2.data.PasskeyAuthenticationCeremony
import org.elvefen.authv2.data.PasskeyRegistrationCeremony
import org.elvefen.authv2.data.PhoneNumberParseResult
import org.elvefen.authv2.data.PhoneNumberValidator
import org.elvefen.authv2.data.PreAuthPremiumPurchaseProcessor
import org.elvefen.authv2.domain.AuthCheckpoint
import org.elvefen.authv2.domain.AuthDestination
import org.elvefen.authv2.domain.AuthGoogleStatus
import org.elvefen.authv2.domain.AuthPasskeyStatus
import org.elvefen.authv2.domain.AuthV2Effect
import org.elvefen.authv2.domain.AuthV2Intent
import org.elvefen.authv2.domain.AuthV2Reducer
import org.elvefen.authv2.domain.AuthV2State
import org.elvefen.authv2.domain.OtpProviderCatalogState
import org.elvefen.authv2.domain.OtpProviderKind
import org.elvefen.authv2.domain.OtpRequestStatus
import org.elvefen.authv2.domain.PremiumPurchaseUiStatus

class AuthCoordinatorViewModel internal constructor(
    private val otpAuthGateway: OtpAuthGateway?,
    private val phoneNumberValidator: PhoneNumberValidator,
    private val premiumPurchaseProcessor: PreAuthPremiumPurchaseProcessor?,
) : ViewModel() {

    private var currentPremiumLocalId: String? = null
    private val mutableState: MutableStateFlow<AuthV2State> = MutableStateFlow(AuthV2State())
    private val effectChannel: Channel<AuthV2Effect> = Channel(Channel.BUFFERED)
    private var isPreAuthPremiumReconciliationAllowed: Boolean = false
    private var premiumForegroundReconciliationPending: Boolean = false
    private var pendingPremiumOtpContinuation: PremiumOtpContinuation? = null
    private var pendingOtpRequestAfterSmsRetriever: Boolean? = null
    private var otpRequestJob: Job? = null
    private var googleJob: Job? = null
    private var passkeyJob: Job? = null

    // Passkey ceremonies in flight; dropped when the host is recreated while the system UI is shown.
    private var passkeyRegistrationCeremony: PasskeyRegistrationCeremony? = null
    private var passkeyAuthenticationCeremony: PasskeyAuthenticationCeremony? = null

    /**
     * If the host is recreated while a Google or passkey system UI is in flight (or a Google
     * submission has no running job), reset that status to idle so the screen does not stay
     * disabled. The in-flight passkey job and ceremonies are dropped.
     */
    internal fun onHostRecreated() {
        // A Google submission with no live job can never finish on its own, so it is reset in the
        // same way as an open system UI.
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
        if (mutableState.value.passkeyStatus == AuthPasskeyStatus.AWAITING_SYSTEM_UI) {
            passkeyJob?.cancel()
            passkeyJob = null
            passkeyAuthenticationCeremony = null
            passkeyRegistrationCeremony = null
            // Only the phone and passkey-create screens have a matching failure intent; on any
            // other screen the state is left as it is.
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
     * Billing is launched only for the local id last reported by the processor and only while it
     * awaits Google Play; any other id is ignored.
     */
    fun launchPremiumBilling(activity: Activity, localId: String) { if (currentPremiumLocalId == localId && mutableState.value.premiumPurchaseStatus == PremiumPurchaseUiStatus.AWAITING_GOOGLE_PLAY) premiumPurchaseProcessor?.launchGooglePlay(activity, localId) }

    /**
     * This block must stay below the property declarations: viewModelScope starts on
     * Main.immediate, so collection can begin inside init and touch mutableState at once.
     */
    init { if (premiumPurchaseProcessor != null) observePremiumPurchaseProcessor() }

    private fun observePremiumPurchaseProcessor() {
        val processor = premiumPurchaseProcessor ?: return
        viewModelScope.launch {
            processor.prompts.collect { prompt ->
                mutableState.value = AuthV2Reducer.reduce(
                    mutableState.value,
                    AuthV2Intent.PremiumLinkedSheetRequested(
                        SignedPurchasePrompt(
                            eligibilityId = prompt.eligibilityId,
                            packageProductId = prompt.packageProductId,
                            shortAuthString = prompt.shortAuthString,
                        ),
                    ),
                )
            }
        }
        viewModelScope.launch {
            processor.uiState.collect { processorState ->
                updatePremiumUi(
                    localId = processorState.localId,
                    status = processorState.status,
                    localizedPrice = processorState.localizedPrice,
                )
            }
        }
    }

    private fun updatePremiumUi(localId: String, status: PremiumPurchaseUiStatus, localizedPrice: String? = null) {
        // Every processor update replaces the id that launchPremiumBilling compares against.
        currentPremiumLocalId = localId
        mutableState.value = AuthV2Reducer.reduce(
            mutableState.value,
            AuthV2Intent.PremiumPurchaseStateChanged(status = status, localizedPrice = localizedPrice),
        )
    }

    private fun beginOtpAfterPremiumActivation(localId: String, phoneE164: String, otpProviderId: String) {
        val current = mutableState.value
        if (current.confirmedE164 != phoneE164 || current.destination != AuthDestination.PHONE) return
        pendingPremiumOtpContinuation = PremiumOtpContinuation(localId, phoneE164, otpProviderId)
        mutableState.value = current.copy(premiumPurchaseStatus = PremiumPurchaseUiStatus.PROCESSING)
        continueOtpAfterPremiumActivation()
    }

    private fun continueOtpAfterPremiumActivation() {
        val pending = pendingPremiumOtpContinuation ?: return
        val current = mutableState.value
        // The phone and screen are checked again because they may have changed while the catalog
        // was loading.
        if (current.confirmedE164 != pending.phoneE164 || current.destination != AuthDestination.PHONE) return
        val catalog = current.providerCatalog as? OtpProviderCatalogState.Ready
        // With no ready catalog, the pending continuation is left set and the status stays
        // PROCESSING while the catalog loads.
        if (catalog == null) {
            mutableState.value = current.copy(
                premiumPurchaseStatus = PremiumPurchaseUiStatus.PROCESSING,
                providerCatalog = OtpProviderCatalogState.Loading,
            )
            // A refresh is forced only when the previous load ended as Unavailable.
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
        mutableState.value = AuthV2Reducer.reduce(
            mutableState.value,
            AuthV2Intent.PremiumOtpProviderReady(option.id),
        )
        prepareOtpRequest(isResend = false)
    }

    private fun restorePremiumPhoneIfNeeded(phoneE164: String): Boolean {
        val current = mutableState.value
        // A different confirmed number is never overwritten; the same number only returns to the
        // phone screen; with no confirmed number the phone state is rebuilt from the E.164 value.
        if (current.confirmedE164 != null && current.confirmedE164 != phoneE164) return false
        if (current.confirmedE164 == phoneE164) {
            if (current.destination != AuthDestination.PHONE) {
                mutableState.value = current.copy(
                    checkpoint = AuthCheckpoint.PHONE_ENTERED,
                    destination = AuthDestination.PHONE,
                    isPhoneConfirmationVisible = false,
                    isPhoneInvalid = false,
                    isPhoneSubmitting = false,
                )
            }
            return true
        }
        val country = CountryCatalog.fromE164(phoneE164) ?: return false
        val national = phoneNumberValidator.normalizeInput(country.country, country.nationalNumber)
        val result = phoneNumberValidator.parsePossibleNumber(country.country, national) as? PhoneNumberParseResult.Possible ?: return false
        // The rebuilt number must round-trip to exactly the same E.164 string, otherwise the
        // restore is refused.
        if (result.e164 != phoneE164) return false
        // The provider catalog, selection and OTP status are reset because they belonged to
        // whatever number was entered before.
        mutableState.value = current.copy(
            checkpoint = AuthCheckpoint.PHONE_ENTERED,
            destination = AuthDestination.PHONE,
            country = country.country,
            nationalNumber = national,
            e164 = result.e164,
            internationalDisplay = result.internationalDisplay,
            isPhoneConfirmationVisible = false,
            isPhoneInvalid = false,
            isPhoneSubmitting = false,
            providerCatalog = OtpProviderCatalogState.NotRequested,
            selectedProviderId = null,
            otpRequestStatus = OtpRequestStatus.IDLE,
            otpRequestError = null,
        )
        return true
    }

    private fun prepareOtpRequest(isResend: Boolean) {
        // A live request job or a stored SMS-retriever flag both mean an OTP request is already on
        // its way, so a second call here is dropped rather than sending two codes.
        if (otpRequestJob?.isActive == true || pendingOtpRequestAfterSmsRetriever != null) return
        if (selectedProviderUsesSms(mutableState.value)) {
            // The resend flag is stored before the effect is sent so that onSmsRetrieverPrepared
            // can finish the same request.
            pendingOtpRequestAfterSmsRetriever = isResend
            // trySend fails when the buffered channel is full or closed; the flag is then cleared
            // and the code is requested at once, without the retriever.
            if (effectChannel.trySend(AuthV2Effect.StartSmsRetriever).isFailure) {
                pendingOtpRequestAfterSmsRetriever = null
                requestOtp(isResend)
            }
        } else {
            requestOtp(isResend = isResend)
        }
    }

    private fun selectedProviderUsesSms(state: AuthV2State): Boolean {
        // A catalog that is not Ready counts as not SMS, so the request goes out without the
        // retriever.
        val catalog = (state.providerCatalog as? OtpProviderCatalogState.Ready)?.catalog ?: return false
        return catalog.options.firstOrNull { provider -> provider.id == state.selectedProviderId }
            ?.provider == OtpProviderKind.SMS
    }

    fun onSmsRetrieverPrepared() {
        val isResend = pendingOtpRequestAfterSmsRetriever ?: return
        // Cleared before requesting so that a repeated prepared callback finds null and does
        // nothing.
        pendingOtpRequestAfterSmsRetriever = null
        requestOtp(isResend = isResend)
    }

    private fun requestOtp(isResend: Boolean) {
        val gateway = otpAuthGateway ?: return
        if (otpRequestJob?.isActive == true) return
        val current = mutableState.value
        // A resend starts only from the OTP screen while a resend is marked, and a first request
        // only from the phone screen while the status is REQUESTING; any other state means the
        // request is stale and is skipped.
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
        // Kept so that the isActive guards above and in prepareOtpRequest see this request while
        // it runs.
        otpRequestJob = viewModelScope.launch {
            OtpLifecycleCommands(
                gateway = gateway,
                state = mutableState,
                effects = effectChannel,
                refreshedAtMillis = otpProviderCatalogRefreshedAtMillis,
                onPasskeyCreationSessionExpired = {
                    AuthV2Reducer.reduce(it, AuthV2Intent.PasskeyCreationFailed(AuthPasskeyStatus.IDLE))
                },
                onPasskeyAuthenticationFailed = {
                    AuthV2Reducer.reduce(it, AuthV2Intent.PasskeyAuthenticationFailed(AuthPasskeyStatus.IDLE))
                },
            ).requestOtp(phone, provider, this@AuthCoordinatorViewModel, isResend)
        }
    }

}
