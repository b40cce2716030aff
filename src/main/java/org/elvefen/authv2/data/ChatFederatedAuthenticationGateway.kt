/*
 * Signs in with a Google Firebase ID token against the Auth V2 server, journaling each request in
 * the bootstrap store before sending it so an unanswered request can be resent with the same
 * request id and body. Each public call takes the mutex and runs on the IO dispatcher.
 * authenticateWithGoogle reuses or prepares a journal record, then completeStoredAuthentication
 * sends it and maps the reply. On success the reply is journaled with phase
 * REMOTE_IDENTITY_VERIFIED; on most failures the journal is cleared. retryAuthenticationCompletion
 * resends a pending federated record, and abandonAuthentication clears one.
 */
package org.elvefen.authv2.data

import android.app.Application
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.signal.core.util.logging.Log
import org.thoughtcrime.securesms.util.Util
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos

class ChatFederatedAuthenticationGateway(
  application: Application,
  private val networkController: AuthV2NetworkController,
  private val bootstrapStore: AuthV2BootstrapStore,
  private val accountAttributesFactory: AuthV2AccountAttributesFactory = AuthV2AccountAttributesFactory(application)
) : FederatedAuthenticationGateway {
  /**
   * Serializes the three public calls so their read, write and clear steps on the shared store
   * cannot interleave.
   */
  private val mutex = Mutex()

  override suspend fun authenticateWithGoogle(firebaseIdToken: String): FederatedAuthenticationResult {
    mutex.withLock {
      return withContext(Dispatchers.IO) {
        // A blank token, or one of 20,000 characters, is rejected before the store is read, so
        // nothing is journaled.
        if (firebaseIdToken.isBlank() || firebaseIdToken.length > MAX_FIREBASE_TOKEN_LENGTH) {
          return@withContext FederatedAuthenticationResult.ProtocolFailure
        }
        val record = getOrPrepareRecord(firebaseIdToken) ?: return@withContext FederatedAuthenticationResult.BootstrapStorageFailure
        completeStoredAuthentication(record)
      }
    }
  }

  override suspend fun retryAuthenticationCompletion(): FederatedAuthenticationResult {
    mutex.withLock {
      return withContext(Dispatchers.IO) {
        // Empty and Unreadable reads both give a null record here.
        val record = (bootstrapStore.read() as? AuthV2BootstrapReadResult.Ready)?.record
        // Only an unanswered federated record can be resent; a record with a response has already
        // completed.
        if (
          record == null ||
          record.authenticationMethod != AuthV2BootstrapAuthenticationMethod.FEDERATED ||
          record.responseBody != null
        ) {
          return@withContext FederatedAuthenticationResult.BootstrapStorageFailure
        }
        completeStoredAuthentication(record)
      }
    }
  }

  override suspend fun abandonAuthentication() {
    mutex.withLock {
      withContext(Dispatchers.IO) {
        val record = (bootstrapStore.read() as? AuthV2BootstrapReadResult.Ready)?.record
        // OTP records and answered records are left in place; a failed clear is logged and not
        // thrown.
        if (
          record != null &&
          record.authenticationMethod == AuthV2BootstrapAuthenticationMethod.FEDERATED &&
          record.responseBody == null
        ) {
          try {
            bootstrapStore.clear()
          } catch (error: Throwable) {
            Log.w(TAG, "Unable to clear an abandoned federated authentication", error)
          }
        }
      }
    }
  }

  /**
   * Returns the record to send, or null when the store cannot be read, written or cleared, or when
   * it holds work that must not be replaced.
   */
  private fun getOrPrepareRecord(firebaseIdToken: String): AuthV2BootstrapRecord? {
    when (val read = bootstrapStore.read()) {
      is AuthV2BootstrapReadResult.Unreadable -> {
        Log.w(TAG, "Federated authentication journal is unreadable", read.cause)
        return null
      }

      is AuthV2BootstrapReadResult.Ready -> {
        if (
          read.record.authenticationMethod == AuthV2BootstrapAuthenticationMethod.FEDERATED &&
          read.record.responseBody == null
        ) {
          // A pending federated record is reused only if its stored token equals the caller's,
          // which keeps its requestId. A different token, or a body that fails to parse, gives
          // null rather than overwriting the record.
          val pendingRequest = runCatching {
            AuthV2Protos.FederatedAuthenticateRequest.parseFrom(read.record.requestBody)
          }.getOrNull()
          return if (pendingRequest?.firebaseIdToken == firebaseIdToken) read.record else null
        }
        // Any answered record, and any unanswered record in a phase other than
        // OTP_REQUEST_PREPARED, is kept, and the caller gets BootstrapStorageFailure.
        if (
          read.record.responseBody != null ||
          read.record.phase != AuthV2BootstrapPhase.OTP_REQUEST_PREPARED
        ) {
          return null
        }
        // A prepared but unanswered OTP request is replaced by the federated one.
        try {
          bootstrapStore.clear()
        } catch (error: Throwable) {
          Log.w(TAG, "Unable to replace unfinished Auth V2 authentication", error)
          return null
        }
      }

      // With nothing stored, a new record is prepared below.
      AuthV2BootstrapReadResult.Empty -> Unit
    }

    // Each new record gets a fresh random chat password of 18 bytes; the profile key and FCM token
    // are stored beside the request for later steps.
    val preparedAttributes = accountAttributesFactory.createForDiscoverableLogin()
    val requestBody = AuthV2Protos.FederatedAuthenticateRequest.newBuilder()
      .setFirebaseIdToken(firebaseIdToken)
      .setNewChatPassword(Util.getSecret(CHAT_PASSWORD_BYTES))
      .setTransfer(false)
      .setAccountAttributes(preparedAttributes.attributes)
      .build()
      .toByteArray()
    val record = AuthV2BootstrapRecord(
      requestId = UUID.randomUUID(),
      requestBody = requestBody,
      profileKey = preparedAttributes.profileKey.serialize(),
      fcmToken = preparedAttributes.fcmToken,
      authenticationMethod = AuthV2BootstrapAuthenticationMethod.FEDERATED
    )
    // The record is written before any network call, so if this write fails nothing is sent.
    try {
      bootstrapStore.write(record)
      return record
    } catch (error: Throwable) {
      Log.w(TAG, "Federated authentication request could not be journaled", error)
      return null
    }
  }

  private suspend fun completeStoredAuthentication(record: AuthV2BootstrapRecord): FederatedAuthenticationResult {
    val response = try {
      networkController.authenticateFederatedIdentity(record.requestBody, record.requestId)
    } catch (error: CancellationException) {
      throw error
    } catch (_: IOException) {
      // The request may have reached the server, so the journal is kept for a retry.
      return FederatedAuthenticationResult.DeliveryUnknown
    } catch (error: Throwable) {
      // Exceptions other than IOException are treated as local failures, and the journal is
      // cleared.
      Log.w(TAG, "Federated authentication failed locally", error)
      return clearPendingAndReturn(FederatedAuthenticationResult.ProtocolFailure)
    }

    Log.i(TAG, "Federated authentication completed httpStatus=${response.httpStatus}")
    if (response.isSuccessful) {
      // A successful status without a result, or with an identity that fails validation, clears
      // the journal.
      val result = response.result.orElse(null) ?: return clearPendingAndReturn(FederatedAuthenticationResult.ProtocolFailure)
      val identity = validateSuccess(result) ?: return clearPendingAndReturn(FederatedAuthenticationResult.ProtocolFailure)
      // If the response cannot be journaled, DeliveryUnknown is returned even though the server
      // accepted, and the record stays unanswered so a retry resends the same request.
      try {
        bootstrapStore.write(
          record.copy(
            responseBody = result.toByteArray(),
            phase = AuthV2BootstrapPhase.REMOTE_IDENTITY_VERIFIED
          )
        )
      } catch (error: Throwable) {
        Log.w(TAG, "Federated authentication response could not be journaled", error)
        return FederatedAuthenticationResult.DeliveryUnknown
      }
      return FederatedAuthenticationResult.Success(identity)
    }

    val error = response.error.orElse(null) ?: return clearPendingAndReturn(FederatedAuthenticationResult.ProtocolFailure)
    // Order matters: status 423 is checked first, so 423 with RATE_LIMITED gives ProtocolFailure.
    // For 404 with AUTHENTICATION_FAILED, the first four branches miss and the result is
    // AuthenticationFailed.
    val result = when {
      response.httpStatus == HTTP_ACCOUNT_BLOCKED && error.code == AuthV2Protos.AuthErrorCode.AUTH_ERROR_CODE_AUTHENTICATION_FAILED ->
        FederatedAuthenticationResult.Blocked(error.toAccountRestriction())
      response.httpStatus == HTTP_ACCOUNT_BLOCKED -> FederatedAuthenticationResult.ProtocolFailure
      error.code == AuthV2Protos.AuthErrorCode.AUTH_ERROR_CODE_RATE_LIMITED -> FederatedAuthenticationResult.RateLimited
      error.code == AuthV2Protos.AuthErrorCode.AUTH_ERROR_CODE_DEPENDENCY_UNAVAILABLE -> FederatedAuthenticationResult.DependencyUnavailable
      response.httpStatus == HTTP_NOT_FOUND && error.code == AuthV2Protos.AuthErrorCode.AUTH_ERROR_CODE_FEDERATED_IDENTITY_NOT_LINKED ->
        FederatedAuthenticationResult.IdentityNotLinked
      error.code == AuthV2Protos.AuthErrorCode.AUTH_ERROR_CODE_AUTHENTICATION_FAILED ->
        FederatedAuthenticationResult.AuthenticationFailed
      else -> FederatedAuthenticationResult.ProtocolFailure
    }
    // Transient failures keep the pending request so it can be retried.
    if (result !in setOf(FederatedAuthenticationResult.RateLimited, FederatedAuthenticationResult.DependencyUnavailable)) {
      // A failed clear is ignored here without logging.
      runCatching { bootstrapStore.clear() }
    }
    return result
  }

  /**
   * Accepts only a response whose resolved provider is Google and that carries an identity.
   */
  private fun validateSuccess(response: AuthV2Protos.FederatedAuthenticateResponse): VerifiedAuthIdentity? {
    if (
      response.resolvedProvider != AuthV2Protos.FederatedIdentityProvider.FEDERATED_IDENTITY_PROVIDER_GOOGLE ||
      !response.hasIdentity()
    ) {
      return null
    }
    return response.identity.toVerifiedAuthIdentity()
  }

  /**
   * A failed clear is logged, and the given result is returned either way.
   */
  private fun clearPendingAndReturn(result: FederatedAuthenticationResult): FederatedAuthenticationResult {
    runCatching { bootstrapStore.clear() }.onFailure { error ->
      Log.w(TAG, "Unable to clear a rejected federated authentication", error)
    }
    return result
  }

  private companion object {
    private val TAG = Log.tag(ChatFederatedAuthenticationGateway::class.java)

    /**
     * Upper bound, in characters, on the accepted Firebase token.
     */
    private const val MAX_FIREBASE_TOKEN_LENGTH = 16_384
    private const val CHAT_PASSWORD_BYTES = 18
    private const val HTTP_NOT_FOUND = 404
    private const val HTTP_ACCOUNT_BLOCKED = 423
  }
}
