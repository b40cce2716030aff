/*
 * Routes Auth V2 network calls through one of three AuthV2Api instances. A shared public instance
 * serves passkey sign-in and federated authentication. A per-phone-number instance serves OTP
 * requests. An instance built from the registered primary account's credentials serves passkey,
 * federated-identity and recent-auth management. The per-number and primary sessions are cached in
 * volatile fields and rebuilt under one shared lock when their key changes, and the replaced
 * session's in-flight requests are then cancelled. Every call runs in runInterruptible on
 * Dispatchers.IO, so cancelling the coroutine interrupts the blocking request.
 */
package org.elvefen.authv2.data

import android.app.Application
import java.util.Optional
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import org.signal.core.util.logging.Log
import org.thoughtcrime.securesms.keyvalue.SignalStore
import org.thoughtcrime.securesms.push.AccountManagerFactory
import org.whispersystems.signalservice.api.authv2.AuthV2Api
import org.whispersystems.signalservice.api.authv2.AuthV2ServiceResponse
import org.whispersystems.signalservice.api.push.ACI
import org.whispersystems.signalservice.api.push.PNI
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos

internal class AppAuthV2NetworkController(
  private val application: Application
) : AuthV2NetworkController {

  /**
   * Session used for OTP calls. It is read without the lock on the fast path and replaced only
   * under sessionLock; volatile makes a session installed by another thread visible to that
   * unlocked read.
   */
  @Volatile
  private var activeSession: NetworkSession? = null

  /**
   * Cached session for account management, reused only while its full credential key still matches
   * the stored account.
   */
  @Volatile
  private var primaryAuthV2Session: PrimaryNetworkSession? = null

  /**
   * A single lock guards both session fields, so a per-number rebuild and a primary rebuild never
   * run concurrently.
   */
  private val sessionLock = Any()
  /**
   * Created on first use and then shared, since these calls need no per-number or per-account
   * state.
   */
  private val publicAuthV2Api: AuthV2Api by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    AccountManagerFactory.createPublicAuthV2Api(application)
  }

  override suspend fun requestOtp(
    e164: String,
    bodyBytes: ByteArray,
    requestId: UUID,
    integrityToken: String?
  ): AuthV2ServiceResponse<AuthV2Protos.RequestOtpResponse> = runInterruptible(Dispatchers.IO) {
    // A null integrity token is passed as an empty Optional.
    apiFor(e164).requestOtp(bodyBytes, requestId, Optional.ofNullable(integrityToken))
  }

  override suspend fun verifyOtp(
    e164: String,
    bodyBytes: ByteArray,
    requestId: UUID
  ): AuthV2ServiceResponse<AuthV2Protos.VerifyOtpResponse> = runInterruptible(Dispatchers.IO) {
    // If the number differs from the previous OTP call, the old number's session is replaced. For
    // example, requestOtp for A followed by verifyOtp for B cancels any request still pending for
    // A.
    apiFor(e164).verifyOtp(bodyBytes, requestId)
  }

  override suspend fun requestPasskeyAuthenticationOptions(
    bodyBytes: ByteArray
  ): AuthV2ServiceResponse<AuthV2Protos.PasskeyAuthenticationOptionsResponse> = runInterruptible(Dispatchers.IO) {
    publicAuthV2Api.requestPasskeyAuthenticationOptions(bodyBytes)
  }

  override suspend fun completePasskeyAuthentication(
    bodyBytes: ByteArray
  ): AuthV2ServiceResponse<AuthV2Protos.CompletePasskeyAuthenticationResponse> = runInterruptible(Dispatchers.IO) {
    publicAuthV2Api.completePasskeyAuthentication(bodyBytes)
  }

  override suspend fun requestPasskeyRegistrationOptions(
    bodyBytes: ByteArray
  ): AuthV2ServiceResponse<AuthV2Protos.PasskeyRegistrationOptionsResponse> = runInterruptible(Dispatchers.IO) {
    // primaryAuthV2Api throws IllegalStateException when the device is not a registered primary,
    // and that exception escapes this suspend call.
    primaryAuthV2Api().requestPasskeyRegistrationOptions(bodyBytes)
  }

  override suspend fun completePasskeyRegistration(
    bodyBytes: ByteArray
  ): AuthV2ServiceResponse<AuthV2Protos.CompletePasskeyRegistrationResponse> = runInterruptible(Dispatchers.IO) {
    primaryAuthV2Api().completePasskeyRegistration(bodyBytes)
  }

  override suspend fun authenticateFederatedIdentity(
    bodyBytes: ByteArray,
    requestId: UUID
  ): AuthV2ServiceResponse<AuthV2Protos.FederatedAuthenticateResponse> = runInterruptible(Dispatchers.IO) {
    publicAuthV2Api.authenticateFederatedIdentity(bodyBytes, requestId)
  }

  override suspend fun listPasskeys(
    bodyBytes: ByteArray
  ): AuthV2ServiceResponse<AuthV2Protos.ListPasskeysResponse> = runInterruptible(Dispatchers.IO) {
    primaryAuthV2Api().listPasskeys(bodyBytes)
  }

  override suspend fun renamePasskey(
    bodyBytes: ByteArray,
    requestId: UUID
  ): AuthV2ServiceResponse<AuthV2Protos.RenamePasskeyResponse> = runInterruptible(Dispatchers.IO) {
    primaryAuthV2Api().renamePasskey(bodyBytes, requestId)
  }

  override suspend fun deletePasskey(
    bodyBytes: ByteArray,
    requestId: UUID
  ): AuthV2ServiceResponse<AuthV2Protos.DeletePasskeyResponse> = runInterruptible(Dispatchers.IO) {
    primaryAuthV2Api().deletePasskey(bodyBytes, requestId)
  }

  override suspend fun listFederatedIdentities(
    bodyBytes: ByteArray
  ): AuthV2ServiceResponse<AuthV2Protos.ListFederatedIdentitiesResponse> = runInterruptible(Dispatchers.IO) {
    primaryAuthV2Api().listFederatedIdentities(bodyBytes)
  }

  override suspend fun linkFederatedIdentity(
    bodyBytes: ByteArray,
    requestId: UUID
  ): AuthV2ServiceResponse<AuthV2Protos.LinkFederatedIdentityResponse> = runInterruptible(Dispatchers.IO) {
    primaryAuthV2Api().linkFederatedIdentity(bodyBytes, requestId)
  }

  override suspend fun unlinkFederatedIdentity(
    bodyBytes: ByteArray,
    requestId: UUID
  ): AuthV2ServiceResponse<AuthV2Protos.UnlinkFederatedIdentityResponse> = runInterruptible(Dispatchers.IO) {
    primaryAuthV2Api().unlinkFederatedIdentity(bodyBytes, requestId)
  }

  override suspend fun requestRecentAuthPasskeyOptions(
    bodyBytes: ByteArray
  ): AuthV2ServiceResponse<AuthV2Protos.PasskeyAuthenticationOptionsResponse> = runInterruptible(Dispatchers.IO) {
    primaryAuthV2Api().requestRecentAuthPasskeyOptions(bodyBytes)
  }

  override suspend fun completeRecentAuthPasskey(
    bodyBytes: ByteArray
  ): AuthV2ServiceResponse<AuthV2Protos.RecentAuthResponse> = runInterruptible(Dispatchers.IO) {
    primaryAuthV2Api().completeRecentAuthPasskey(bodyBytes)
  }

  /**
   * Uses double-checked creation. A cheap unlocked check runs first, then a re-check under the
   * lock, because another thread may have installed a session for the same number in between.
   * Without the re-check, that session would be replaced and its requests cancelled for no reason.
   */
  private fun apiFor(e164: String): AuthV2Api {
    activeSession?.takeIf { it.e164 == e164 }?.let { return it.api }

    // Assigned only inside the lock, so it names exactly the session being superseded. It stays
    // null when a matching session was found, and then nothing is cancelled.
    var previous: NetworkSession? = null
    val newSession = synchronized(sessionLock) {
      activeSession?.takeIf { it.e164 == e164 }?.let { return@synchronized it }

      previous = activeSession
      NetworkSession(
        e164 = e164,
        api = AccountManagerFactory.createAuthV2Api(application, e164)
      ).also {
        activeSession = it
      }
    }

    // Requests still running on the replaced session are cancelled outside the lock.
    previous?.api?.cancelInFlightRequests()

    return newSession.api
  }

  private fun primaryAuthV2Api(): AuthV2Api {
    // Recomputed from SignalStore on every call. Data-class equality compares all five fields, so
    // a changed password, number, PNI or device id forces a new session.
    val key = registeredPrimaryNetworkKey()
    primaryAuthV2Session?.takeIf { it.key == key }?.let { return it.api }

    var previous: PrimaryNetworkSession? = null
    val currentSession = synchronized(sessionLock) {
      primaryAuthV2Session?.takeIf { it.key == key }?.let { return@synchronized it }

      previous = primaryAuthV2Session
      // The log line records only the credential source, never the key values.
      Log.i(TAG, "Creating primary Auth V2 network session credentialSource=registered_account")

      PrimaryNetworkSession(
        key = key,
        api = AccountManagerFactory.createPrimaryAuthV2Api(
          application,
          key.aci,
          key.pni,
          key.e164,
          key.deviceId,
          key.password
        )
      ).also {
        primaryAuthV2Session = it
      }
    }

    // Only the superseded primary session is cancelled; the per-number session is left untouched.
    previous?.api?.cancelInFlightRequests()

    return currentSession.api
  }

  /**
   * requireNotNull throws IllegalArgumentException if the aci, pni, e164 or service password is
   * missing, after the registered-primary check has passed.
   */
  private fun registeredPrimaryNetworkKey(): PrimaryNetworkKey {
    val account = SignalStore.account()
    if (!account.isRegistered || !account.isPrimaryDevice) {
      throw IllegalStateException("Auth method management requires a registered primary device")
    }

    return PrimaryNetworkKey(
      aci = requireNotNull(account.aci),
      pni = requireNotNull(account.pni),
      e164 = requireNotNull(account.e164),
      deviceId = account.deviceId,
      password = requireNotNull(account.servicePassword)
    )
  }

  data class NetworkSession(
    val e164: String,
    val api: AuthV2Api
  )

  /**
   * Serves as the cache key for primaryAuthV2Session. It holds the service password, so its
   * generated toString includes that password.
   */
  data class PrimaryNetworkKey(
    val aci: ACI,
    val pni: PNI,
    val e164: String,
    val deviceId: Int,
    val password: String
  )

  /**
   * Pairs an API instance with the exact credentials it was built from.
   */
  data class PrimaryNetworkSession(
    val key: PrimaryNetworkKey,
    val api: AuthV2Api
  )

  private companion object {
    private val TAG = Log.tag(AppAuthV2NetworkController::class.java)
  }
}
