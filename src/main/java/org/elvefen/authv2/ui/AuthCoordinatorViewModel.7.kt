package org.elvefen.authv2.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.elvefen.authv2.data.AuthMethodsRepository
import org.elvefen.authv2.data.AuthMethodsResult
import org.elvefen.authv2.data.FederatedAuthenticationGateway
import org.elvefen.authv2.data.FederatedAuthenticationResult
import org.elvefen.authv2.data.PasskeyGateway
import org.elvefen.authv2.data.PasskeyGatewayResult
import org.elvefen.authv2.domain.AuthDestination
import org.elvefen.authv2.domain.AuthGoogleStatus
import org.elvefen.authv2.domain.AuthPasskeyStatus
import org.elvefen.authv2.domain.AuthV2Effect
import org.elvefen.authv2.domain.AuthV2Intent
import org.elvefen.authv2.domain.AuthV2Reducer
import org.elvefen.authv2.domain.AuthV2State
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos

/**
 * Every dependency may be null. A flow whose dependency is missing reports an UNAVAILABLE status
 * instead of starting any work.
 */
class AuthCoordinatorViewModel(
  private val authMethodsRepository: AuthMethodsRepository? = null,
  private val passkeyGateway: PasskeyGateway? = null,
  private val federatedAuthenticationGateway: FederatedAuthenticationGateway? = null,
) : ViewModel() {
  private val mutableState = MutableStateFlow(AuthV2Reducer.initialState())
  private val effectChannel = Channel<AuthV2Effect>(Channel.BUFFERED)
  private var googleJob: Job? = null
  private var passkeyJob: Job? = null

  private fun onGoogleLinkCredentialResult(result: GoogleCredentialResult) {
    // A credential result that arrives after the user has left the Google link screen is ignored,
    // so it cannot change the state of another step.
    if (mutableState.value.destination != AuthDestination.GOOGLE_LINK) return
    when (result) {
      is GoogleCredentialResult.Success -> {
        val repository = authMethodsRepository
        if (repository == null) {
          setGoogleAuthenticationFailure(AuthGoogleStatus.UNAVAILABLE)
          return
        }
        // Only one link request runs at a time. A second successful credential that arrives while
        // one is in flight is dropped along with its token.
        if (googleJob?.isActive == true) return
        googleJob = viewModelScope.launch {
          when (val linkResult = repository.linkFederatedAuthentication(result.idToken)) {
            is AuthMethodsResult.Success -> applyCredentialOnboardingResult(AuthV2Intent.GoogleLinkSucceeded)
            AuthMethodsResult.DeliveryUnknown -> reconcileUnknownGoogleLink()
            else -> setGoogleAuthenticationFailure(linkResult.toGoogleLinkStatus())
          }
        }
      }
      // Cancel goes straight to the reducer with IDLE, so it never emits
      // ClearGoogleAuthenticationSession.
      GoogleCredentialResult.Canceled -> mutableState.value = AuthV2Reducer.reduce(mutableState.value, AuthV2Intent.GoogleAuthenticationFailed(AuthGoogleStatus.IDLE))
      GoogleCredentialResult.NoCredential,
      GoogleCredentialResult.Unavailable -> setGoogleAuthenticationFailure(AuthGoogleStatus.UNAVAILABLE)
      GoogleCredentialResult.NetworkFailure,
      GoogleCredentialResult.Failed -> setGoogleAuthenticationFailure(AuthGoogleStatus.FAILED)
    }
  }

  /**
   * After DeliveryUnknown the link may or may not have been applied. Reloading the auth methods
   * and finding a Google identity counts as success. A failed reload, or no repository, leaves
   * DELIVERY_UNKNOWN.
   */
  private suspend fun reconcileUnknownGoogleLink() {
    val result = authMethodsRepository?.load()
    if (result is AuthMethodsResult.Success && result.value.federatedIdentities.any { it.provider == AuthV2Protos.FederatedIdentityProvider.FEDERATED_IDENTITY_PROVIDER_GOOGLE }) {
      applyCredentialOnboardingResult(AuthV2Intent.GoogleLinkSucceeded)
    } else {
      mutableState.value = AuthV2Reducer.reduce(mutableState.value, AuthV2Intent.GoogleAuthenticationFailed(AuthGoogleStatus.DELIVERY_UNKNOWN))
    }
  }

  private fun beginGoogleAuthenticationRetry() {
    val gateway = federatedAuthenticationGateway ?: run {
      setGoogleAuthenticationFailure(AuthGoogleStatus.UNAVAILABLE)
      return
    }
    // The state is only set to submitting when no attempt is already running, so a repeated tap
    // cannot start a second completion.
    if (googleJob?.isActive == true) return
    mutableState.value = AuthV2Reducer.reduce(mutableState.value, AuthV2Intent.GoogleSubmissionStarted)
    googleJob = viewModelScope.launch { handleFederatedAuthenticationResult(gateway.retryAuthenticationCompletion()) }
  }

  private suspend fun handleFederatedAuthenticationResult(result: FederatedAuthenticationResult) {
    when (result) {
      is FederatedAuthenticationResult.Success -> {
        mutableState.value = AuthV2Reducer.reduce(
          mutableState.value,
          AuthV2Intent.AuthenticationSucceeded(result.identity.profileName, result.identity.avatarUrl),
        )
        // The checkpoint is read after the success reduce, so it is the post-authentication
        // checkpoint. It is persisted before the backup catalog load begins.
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

  /**
   * Only these three terminal statuses clear the Google session. Retryable outcomes such as
   * RATE_LIMITED, DELIVERY_UNKNOWN and RETRYABLE_COMPLETION keep it. trySend does not suspend,
   * which lets this be called from non-suspending code.
   */
  private fun setGoogleAuthenticationFailure(status: AuthGoogleStatus) {
    mutableState.value = AuthV2Reducer.reduce(mutableState.value, AuthV2Intent.GoogleAuthenticationFailed(status))
    if (status in setOf(AuthGoogleStatus.AUTHENTICATION_FAILED, AuthGoogleStatus.IDENTITY_NOT_LINKED, AuthGoogleStatus.FAILED)) {
      effectChannel.trySend(AuthV2Effect.ClearGoogleAuthenticationSession)
    }
  }

  /**
   * The else branch also covers Success. Callers only pass non-success results here.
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

  /**
   * When retryExactCompletion is true, the earlier registration's completion is retried instead of
   * creating a new passkey.
   */
  private fun beginPasskeyRegistration(retryExactCompletion: Boolean) {
    val gateway = passkeyGateway ?: run {
      setPasskeyCreationFailure(AuthPasskeyStatus.UNAVAILABLE)
      return
    }
    // A registration already in flight makes further calls no-ops.
    if (passkeyJob?.isActive == true) return
    passkeyJob = viewModelScope.launch {
      val result = if (retryExactCompletion) gateway.retryRegistrationCompletion() else gateway.createPasskey()
      when (result) {
        is PasskeyGatewayResult.Success -> applyCredentialOnboardingResult(AuthV2Intent.PasskeyCreationSucceeded(result.createdWithLocalSecret))
        is PasskeyGatewayResult.Blocked -> onAccountBlocked(mutableState.value, result.restriction)
        PasskeyGatewayResult.Canceled -> setPasskeyCreationFailure(AuthPasskeyStatus.CANCELED)
        PasskeyGatewayResult.Unavailable -> setPasskeyCreationFailure(AuthPasskeyStatus.UNAVAILABLE)
        PasskeyGatewayResult.Conflict -> setPasskeyCreationFailure(AuthPasskeyStatus.CONFLICT)
        PasskeyGatewayResult.DeliveryUnknown -> setPasskeyCreationFailure(AuthPasskeyStatus.DELIVERY_UNKNOWN)
        PasskeyGatewayResult.NetworkFailure -> setPasskeyCreationFailure(AuthPasskeyStatus.NETWORK_FAILURE)
        PasskeyGatewayResult.Failed -> setPasskeyCreationFailure(AuthPasskeyStatus.FAILED)
      }
    }
  }
}
