/*
 * Runs the settings screen for passkeys and Google linking through one StateFlow of
 * AuthMethodsSettingsState. Each public action sets an operation, calls the repository or passkey
 * gateway in viewModelScope, then ends through finishAndRefresh, finishWithError or
 * finishWithoutError, which clear the operation. Steps that need the platform UI, such as creating
 * a passkey or getting a Google credential, go out as effects on a channel. The host reports back
 * through onPasskeyCreationResult and onGoogleCredentialResult. Private fields hold the pending
 * ceremony, display name and link job between the effect and the callback, and a non-null
 * operation blocks new actions.
 */
package org.elvefen.authsettings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import org.elvefen.authv2.data.AuthMethodsRepository
import org.elvefen.authv2.data.AuthMethodsResult
import org.elvefen.authv2.data.AuthMethodsSnapshot
import org.elvefen.authv2.data.PasskeyGateway
import org.elvefen.authv2.data.PasskeyPreparationResult
import org.elvefen.authv2.data.PasskeyRegistrationCeremony
import org.elvefen.authv2.data.PasskeyRegistrationResult
import org.elvefen.authv2.platform.PasskeyCapability
import org.elvefen.authv2.platform.PasskeyCapabilityProvider
import org.elvefen.authv2.ui.GoogleCredentialResult
import org.elvefen.authv2.ui.PasskeyPlatformResult

/**
 * Maps each repository result to one screen error. NotLinked, DependencyUnavailable, Rejected,
 * ProtocolFailure and even Success fall back to SERVER, so the when is exhaustive without an else.
 */
private fun org.elvefen.authv2.data.AuthMethodsResult<*>.toUiError(): AuthMethodsUiError {
    return when (this) {
        org.elvefen.authv2.data.AuthMethodsResult.NetworkFailure -> AuthMethodsUiError.NETWORK
        org.elvefen.authv2.data.AuthMethodsResult.AuthenticationRequired -> AuthMethodsUiError.AUTHENTICATION_REQUIRED
        // Both recent-auth outcomes show the same error.
        org.elvefen.authv2.data.AuthMethodsResult.RecentAuthRequired,
        org.elvefen.authv2.data.AuthMethodsResult.RecentAuthExpired -> AuthMethodsUiError.RECENT_AUTH_EXPIRED
        org.elvefen.authv2.data.AuthMethodsResult.Conflict -> AuthMethodsUiError.GOOGLE_CONFLICT
        org.elvefen.authv2.data.AuthMethodsResult.PasskeyLimitReached -> AuthMethodsUiError.PASSKEY_LIMIT
        org.elvefen.authv2.data.AuthMethodsResult.ProtectionRequirementsNotMet -> AuthMethodsUiError.LAST_SIGN_IN_METHOD
        org.elvefen.authv2.data.AuthMethodsResult.RateLimited -> AuthMethodsUiError.RATE_LIMITED
        org.elvefen.authv2.data.AuthMethodsResult.NotLinked,
        org.elvefen.authv2.data.AuthMethodsResult.DependencyUnavailable,
        org.elvefen.authv2.data.AuthMethodsResult.Rejected,
        org.elvefen.authv2.data.AuthMethodsResult.ProtocolFailure,
        is org.elvefen.authv2.data.AuthMethodsResult.Success -> AuthMethodsUiError.SERVER
        org.elvefen.authv2.data.AuthMethodsResult.DeliveryUnknown -> AuthMethodsUiError.DELIVERY_UNKNOWN
    }
}

class AuthMethodsSettingsViewModel(
    private val repository: AuthMethodsRepository,
    private val passkeyGateway: PasskeyGateway,
    private val passkeyCapabilityProvider: PasskeyCapabilityProvider
) : ViewModel() {
    /**
     * Starts in the loading state with passkey capability read once from the provider at
     * construction.
     */
    private val _state = MutableStateFlow(
        AuthMethodsSettingsState(
            passkeyCapability = passkeyCapabilityProvider.current()
        )
    )
    val state: StateFlow<AuthMethodsSettingsState> = _state.asStateFlow()

    /**
     * Buffered channel: send only suspends when the buffer is full, and receiveAsFlow hands each
     * effect to one collector exactly once, with no replay to later collectors.
     */
    private val effectsChannel = Channel<AuthMethodsPlatformEffect>(Channel.BUFFERED)
    val effects: Flow<AuthMethodsPlatformEffect> = effectsChannel.receiveAsFlow()

    /**
     * Makes only the first start() load, so repeated calls from the host don't trigger extra
     * loads.
     */
    private val started = AtomicBoolean(false)
    private var pendingRegistrationCeremony: PasskeyRegistrationCeremony? = null
    private var pendingRegistrationDisplayName: String? = null
    private var googleLinkJob: Job? = null
    /**
     * Once set, it stays true for the view model's life and overrides the provider in
     * currentPasskeyCapability.
     */
    private var runtimePasskeyProviderUnavailable = false

    fun start() {
        if (started.compareAndSet(false, true)) refresh()
    }

    /**
     * Does not check isBusy. It clears error and re-reads capability but keeps loadError until a
     * load succeeds. On failure, the same error goes to both error and loadError and any operation
     * is cleared.
     */
    fun refresh() {
        _state.value = _state.value.copy(
            isLoading = true, error = null, passkeyCapability = currentPasskeyCapability()
        )
        viewModelScope.launch {
            when (val result = repository.load()) {
                is AuthMethodsResult.Success -> applySnapshot(result.value)
                else -> {
                    val error = result.toUiError()
                    _state.value = _state.value.copy(
                        isLoading = false,
                        operation = null,
                        error = error,
                        loadError = error
                    )
                }
            }
        }
    }

    fun addPasskey(displayName: String) {
        if (_state.value.isBusy) return
        // Refuses before anything is prepared, leaving operation null.
        if (!_state.value.passkeyCapability.canUsePasskeys) {
            _state.value = _state.value.copy(error = AuthMethodsUiError.CREDENTIAL_UNAVAILABLE)
            return
        }
        // Example: "   " becomes "Android", and a 100-character name keeps its first 64
        // characters.
        pendingRegistrationDisplayName = displayName.trim()
            .ifBlank { "Android" }
            .take(MAX_PASSKEY_DISPLAY_NAME_LENGTH)
        _state.value = _state.value.copy(operation = AuthMethodsOperation.ADD_PASSKEY, error = null)
        viewModelScope.launch {
            when (val prepared = passkeyGateway.prepareRegistration()) {
                is PasskeyPreparationResult.Ready -> {
                    // Stored before the effect is sent, so the creation callback finds it.
                    pendingRegistrationCeremony = prepared.ceremony
                    effectsChannel.send(AuthMethodsPlatformEffect.CreatePasskey(prepared.ceremony))
                }
                PasskeyPreparationResult.NetworkUnavailable ->
                    finishWithError(AuthMethodsUiError.NETWORK)
                PasskeyPreparationResult.AuthenticationRequired ->
                    finishWithError(AuthMethodsUiError.AUTHENTICATION_REQUIRED)
                else ->
                    finishWithError(AuthMethodsUiError.SERVER)
            }
        }
    }

    fun deletePasskey(credentialId: ByteArray) {
        if (_state.value.isBusy) return
        // Copies the array so later changes by the caller can't alter the id sent to the
        // repository.
        val id = credentialId.copyOf()
        _state.value = _state.value.copy(operation = AuthMethodsOperation.DELETE_PASSKEY, error = null)
        viewModelScope.launch {
            val result = repository.deletePasskey(id)
            finishMutation(result)
        }
    }

    fun linkGoogle() {
        if (_state.value.isBusy) return
        _state.value = _state.value.copy(operation = AuthMethodsOperation.LINK_GOOGLE, error = null)
        // Only asks the host for a credential; the link itself happens in
        // onGoogleCredentialResult.
        viewModelScope.launch {
            effectsChannel.send(AuthMethodsPlatformEffect.AcquireGoogleCredential)
        }
    }

    fun unlinkGoogle() {
        if (_state.value.isBusy) return
        _state.value = _state.value.copy(operation = AuthMethodsOperation.UNLINK_GOOGLE, error = null)
        viewModelScope.launch {
            finishMutation(repository.unlinkGoogle())
        }
    }

    fun renamePasskey(credentialId: ByteArray, displayName: String) {
        if (_state.value.isBusy) return
        viewModelScope.launch {
            _state.value = _state.value.copy(operation = AuthMethodsOperation.RENAME_PASSKEY, error = null)
            // On success, the returned passkey replaces the matching entry in place without a
            // reload. Any failure goes through finishWithError.
            when (val result = repository.renamePasskey(credentialId, displayName)) {
                is AuthMethodsResult.Success ->
                    _state.value = _state.value.copy(
                        operation = null,
                        passkeys = _state.value.passkeys.map {
                            if (it.credentialId.contentEquals(credentialId)) result.value else it
                        }
                    )
                else -> finishWithError(result.toUiError())
            }
        }
    }

    fun dismissError() {
        _state.value = _state.value.copy(error = null)
    }

    /**
     * After the host is rebuilt, platform results for an in-flight request may never arrive. If
     * Google linking has no active link job, the operation ends silently. If a passkey ceremony is
     * pending, it ends and the registration is abandoned. While preparation is still running
     * (ceremony null), the operation is left alone.
     */
    fun onHostRecreated() {
        when (_state.value.operation) {
            AuthMethodsOperation.LINK_GOOGLE -> {
                if (googleLinkJob?.isActive != true) finishWithoutError()
            }
            AuthMethodsOperation.ADD_PASSKEY -> {
                if (pendingRegistrationCeremony != null) {
                    finishWithoutError()
                }
            }
            else -> Unit
        }
    }

    fun onPasskeyCreationResult(result: PasskeyPlatformResult) {
        // Results that arrive with no pending ceremony or name are dropped.
        val ceremony = pendingRegistrationCeremony ?: return
        val displayName = pendingRegistrationDisplayName ?: return
        // Cleared before handling, so a second delivery of the same result returns early.
        pendingRegistrationCeremony = null
        when (result) {
            is PasskeyPlatformResult.Success -> viewModelScope.launch {
                when (passkeyGateway.completeRegistration(ceremony, result.responseJson, displayName)) {
                    PasskeyRegistrationResult.Success -> finishAndRefresh()
                    PasskeyRegistrationResult.LimitReached ->
                        finishWithError(AuthMethodsUiError.PASSKEY_LIMIT)
                    PasskeyRegistrationResult.CeremonyExpired ->
                        finishWithError(AuthMethodsUiError.RECENT_AUTH_EXPIRED)
                    PasskeyRegistrationResult.AuthenticationRequired ->
                        finishWithError(AuthMethodsUiError.AUTHENTICATION_REQUIRED)
                    PasskeyRegistrationResult.RateLimited ->
                        finishWithError(AuthMethodsUiError.RATE_LIMITED)
                    PasskeyRegistrationResult.DependencyUnavailable,
                    PasskeyRegistrationResult.ProtocolFailure ->
                        finishWithError(AuthMethodsUiError.SERVER)
                    // The server may or may not have stored the passkey, so the list is reloaded
                    // instead of guessed.
                    PasskeyRegistrationResult.DeliveryUnknown -> reconcileUnknownMutation()
                }
            }
            PasskeyPlatformResult.Canceled -> finishWithoutError()
            PasskeyPlatformResult.Unavailable -> {
                // Remembered so later refresh calls keep reporting the provider unavailable.
                markPasskeyProviderUnavailable()
                finishWithError(AuthMethodsUiError.CREDENTIAL_UNAVAILABLE)
            }
            PasskeyPlatformResult.NoCredential,
            PasskeyPlatformResult.Interrupted,
            PasskeyPlatformResult.Failed ->
                finishWithError(AuthMethodsUiError.CREDENTIAL_UNAVAILABLE)
        }
    }

    fun onGoogleCredentialResult(result: GoogleCredentialResult) {
        // Drops results unless a Google link is in progress, for example after the operation was
        // ended by onHostRecreated.
        if (_state.value.operation != AuthMethodsOperation.LINK_GOOGLE) return
        when (result) {
            is GoogleCredentialResult.Success -> {
                // Kept so onHostRecreated can tell whether the link request is still running.
                googleLinkJob = viewModelScope.launch {
                    finishMutation(repository.linkGoogle(result.firebaseIdToken))
                }
            }
            GoogleCredentialResult.Canceled -> finishWithoutError()
            GoogleCredentialResult.Unavailable,
            GoogleCredentialResult.NoCredential ->
                finishWithError(AuthMethodsUiError.CREDENTIAL_UNAVAILABLE)
            GoogleCredentialResult.NetworkFailure -> finishWithError(AuthMethodsUiError.NETWORK)
            GoogleCredentialResult.Failed -> finishWithError(AuthMethodsUiError.SERVER)
        }
    }

    /**
     * Shared tail for delete, unlink and link: success reloads, unknown delivery reconciles, and
     * every other result shows its mapped error.
     */
    private fun finishMutation(result: AuthMethodsResult<Unit>) {
        when (result) {
            is AuthMethodsResult.Success -> finishAndRefresh()
            AuthMethodsResult.DeliveryUnknown -> reconcileUnknownMutation()
            else -> finishWithError(result.toUiError())
        }
    }

    /**
     * Sets operation to RECONCILE, which keeps actions blocked until the reload ends. Registration
     * is abandoned whichever mutation led here.
     */
    private fun reconcileUnknownMutation() {
        clearPendingOperation()
        _state.value = _state.value.copy(operation = AuthMethodsOperation.RECONCILE)
        viewModelScope.launch {
            passkeyGateway.abandonRegistration()
            when (val result = repository.load()) {
                is AuthMethodsResult.Success -> {
                    applySnapshot(result.value)
                    // Set after applySnapshot, because applySnapshot clears error.
                    _state.value = _state.value.copy(error = AuthMethodsUiError.DELIVERY_UNKNOWN)
                }
                else -> _state.value = _state.value.copy(
                    isLoading = false,
                    operation = null,
                    error = AuthMethodsUiError.DELIVERY_UNKNOWN
                )
            }
        }
    }

    private fun finishAndRefresh() {
        clearPendingOperation()
        refresh()
    }

    private fun finishWithError(error: AuthMethodsUiError) {
        // Read before the operation is cleared, to know whether a server-side registration must be
        // abandoned.
        val abandonRegistration =
            _state.value.operation == AuthMethodsOperation.ADD_PASSKEY
        clearPendingOperation()
        _state.value = _state.value.copy(operation = null, error = error)
        if (abandonRegistration) {
            viewModelScope.launch { passkeyGateway.abandonRegistration() }
        }
    }

    private fun finishWithoutError() {
        val abandonRegistration =
            _state.value.operation == AuthMethodsOperation.ADD_PASSKEY
        clearPendingOperation()
        _state.value = _state.value.copy(operation = null)
        if (abandonRegistration) {
            viewModelScope.launch { passkeyGateway.abandonRegistration() }
        }
    }

    /**
     * A successful load clears operation, error and loadError together and marks the methods as
     * loaded.
     */
    private fun applySnapshot(snapshot: AuthMethodsSnapshot) {
        _state.value = _state.value.copy(
            isLoading = false,
            hasLoadedMethods = true,
            operation = null,
            passkeys = snapshot.passkeys,
            federatedIdentities = snapshot.federatedIdentities,
            error = null,
            loadError = null
        )
    }

    private fun markPasskeyProviderUnavailable() {
        runtimePasskeyProviderUnavailable = true
        _state.value = _state.value.copy(
            passkeyCapability = PasskeyCapability.CREDENTIAL_PROVIDER_UNAVAILABLE
        )
    }

    private fun currentPasskeyCapability(): PasskeyCapability =
        if (runtimePasskeyProviderUnavailable) PasskeyCapability.CREDENTIAL_PROVIDER_UNAVAILABLE
        else passkeyCapabilityProvider.current()

    /**
     * Drops the link job reference only; it does not cancel the job.
     */
    private fun clearPendingOperation() {
        pendingRegistrationCeremony = null
        pendingRegistrationDisplayName = null
        googleLinkJob = null
    }

    override fun onCleared() {
        clearPendingOperation()
        super.onCleared()
    }

    private companion object {
        /**
         * Display names are cut to this many characters before registration.
         */
        const val MAX_PASSKEY_DISPLAY_NAME_LENGTH = 64
    }
}
