/*
 * Wraps the Auth V2 network controller's calls for listing, renaming and deleting passkeys and for
 * linking or unlinking a Google federated identity, and turns each reply into an
 * AuthMethodsResult. Each public method checks its input locally, builds a protobuf request, sends
 * its bytes through networkController, then reads the response's result or error. Service error
 * codes are translated by mapError. Thrown exceptions are caught by load itself, by call for
 * renaming, or by callMutation for delete, link and unlink. Every catch rethrows
 * CancellationException, so coroutine cancellation still reaches the caller.
 */
package org.elvefen.authv2.data

import com.google.protobuf.ByteString
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope
import org.signal.core.util.logging.Log
import org.whispersystems.signalservice.api.authv2.AuthV2ServiceResponse
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.AuthErrorCode
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.DeletePasskeyRequest
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.FederatedIdentityProvider
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.LinkFederatedIdentityRequest
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.ListFederatedIdentitiesRequest
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.ListPasskeysRequest
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.RenamePasskeyRequest
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.UnlinkFederatedIdentityRequest

class AuthMethodsRepository(
    internal val networkController: AuthV2NetworkController
) {
  /**
   * supervisorScope keeps one failed async from cancelling the scope, so each exception surfaces
   * only through its await and is caught below. If both responses carry errors, the passkeys error
   * is returned because it is checked first.
   */
  suspend fun load(): AuthMethodsResult<AuthMethodsSnapshot> = supervisorScope {
    // Both lists are fetched concurrently; both requests are cancelled once a result is known.
    val passkeysRequest =
      async {
        networkController.listPasskeys(ListPasskeysRequest.getDefaultInstance().toByteArray())
      }
    val identitiesRequest =
      async {
        networkController.listFederatedIdentities(
          ListFederatedIdentitiesRequest.getDefaultInstance().toByteArray()
        )
      }
    try {
      // Passkeys are awaited first, so an exception from the identities request is seen only after
      // passkeys finishes. If passkeys throws, the finally block cancels the identities request.
      val passkeysResponse = passkeysRequest.await()
      val identitiesResponse = identitiesRequest.await()
      if (!passkeysResponse.isSuccessful) {
        return@supervisorScope passkeysResponse.mapError()
      }
      if (!identitiesResponse.isSuccessful) {
        return@supervisorScope identitiesResponse.mapError()
      }

      // orElseGet { null } turns an empty Optional into null, so a successful response with no
      // body yields ProtocolFailure.
      val passkeys =
        passkeysResponse.result.orElseGet { null }
          ?: return@supervisorScope AuthMethodsResult.ProtocolFailure
      val identities =
        identitiesResponse.result.orElseGet { null }
          ?: return@supervisorScope AuthMethodsResult.ProtocolFailure
      AuthMethodsResult.Success(
        AuthMethodsSnapshot(
          passkeys =
            passkeys.passkeysList.map {
              AuthMethodPasskey(
                credentialId = it.credentialId.toByteArray(),
                displayName = it.displayName,
                createdAtEpochMillis = it.createdAtEpochMs,
                lastUsedAtEpochMillis = it.lastUsedAtEpochMs,
                isBackedUp = it.backupState
              )
            },
          federatedIdentities =
            identities.identitiesList.map {
              FederatedIdentity(
                provider = it.provider,
                linkedAtEpochMillis = it.linkedAtEpochMs,
                lastUsedAtEpochMillis = it.lastUsedAtEpochMs
              )
            }
        )
      )
    } catch (e: CancellationException) {
      throw e
    } catch (e: IOException) {
      Log.w(TAG, "Unable to load Auth V2 sign-in methods", e)
      AuthMethodsResult.NetworkFailure
    } catch (e: Throwable) {
      Log.w(TAG, "Invalid Auth V2 sign-in methods response", e)
      AuthMethodsResult.ProtocolFailure
    } finally {
      // After a normal return both requests have already completed, so these cancels have no
      // effect then. They matter only on the early exception paths.
      passkeysRequest.cancel()
      identitiesRequest.cancel()
    }
  }

  suspend fun renamePasskey(
    credentialId: ByteArray,
    displayName: String
  ): AuthMethodsResult<AuthMethodPasskey> = call {
    // Surrounding whitespace is trimmed, then the name is capped at 64 characters. For example, "
    // Laptop  " becomes "Laptop", a 70-character name keeps its first 64, and a whitespace-only
    // name becomes empty and is rejected below without any request.
    val normalizedDisplayName = displayName.trim().take(64)
    // A 15-byte or 1025-byte id falls outside 16..1024 and is rejected locally.
    if (
      credentialId.size !in CREDENTIAL_ID_SIZE_RANGE || normalizedDisplayName.isEmpty()
    ) {
      return@call AuthMethodsResult.Rejected
    }
    val request =
      RenamePasskeyRequest.newBuilder()
        .setCredentialId(ByteString.copyFrom(credentialId))
        .setDisplayName(normalizedDisplayName)
        .build()
    val response =
      networkController.renamePasskey(
        bodyBytes = request.toByteArray(),
        requestId = UUID.randomUUID()
      )
    if (!response.isSuccessful) {
      return@call response.mapError()
    }
    // A successful reply must contain the passkey field; without it the rename result is
    // ProtocolFailure.
    val passkey = response.result.orElseGet { null }?.takeIf { it.hasPasskey() }?.passkey
      ?: return@call AuthMethodsResult.ProtocolFailure
    AuthMethodsResult.Success(
      AuthMethodPasskey(
        credentialId = passkey.credentialId.toByteArray(),
        displayName = passkey.displayName,
        createdAtEpochMillis = passkey.createdAtEpochMs,
        lastUsedAtEpochMillis = passkey.lastUsedAtEpochMs,
        isBackedUp = passkey.backupState
      )
    )
  }

  suspend fun deletePasskey(
    credentialId: ByteArray
  ): AuthMethodsResult<Unit> {
    // Validation runs before callMutation, so a bad id returns Rejected with no request sent.
    if (credentialId.size !in CREDENTIAL_ID_SIZE_RANGE) {
      return AuthMethodsResult.Rejected
    }
    return callMutation {
      val request =
        DeletePasskeyRequest.newBuilder()
          .setCredentialId(ByteString.copyFrom(credentialId))
          .build()
      val response =
        networkController.deletePasskey(
          bodyBytes = request.toByteArray(),
          requestId = UUID.randomUUID()
        )
      // The error is read whether or not the call succeeded, so the NOT_FOUND check below can
      // treat a missing passkey as a successful delete.
      val error = response.error.orElseGet { null }
      // A passkey that no longer exists counts as deleted.
      if (response.isSuccessful || error?.code == AuthErrorCode.AUTH_ERROR_CODE_NOT_FOUND) {
        AuthMethodsResult.Success(Unit)
      } else {
        response.mapError()
      }
    }
  }

  suspend fun linkGoogle(firebaseIdToken: String): AuthMethodsResult<Unit> {
    // A blank token, or one longer than 16,384 characters, is rejected without a request.
    if (
      firebaseIdToken.isBlank() ||
      firebaseIdToken.length > MAX_FIREBASE_TOKEN_LENGTH
    ) {
      return AuthMethodsResult.Rejected
    }
    return callMutation {
      val request =
        LinkFederatedIdentityRequest.newBuilder()
          .setFirebaseIdToken(firebaseIdToken)
          .build()
      val response =
        networkController.linkFederatedIdentity(
          bodyBytes = request.toByteArray(),
          requestId = UUID.randomUUID()
        )
      // A successful reply must name Google as the resolved provider. A missing result or any
      // other provider gives ProtocolFailure even though the service reported success.
      if (response.isSuccessful) {
        val result = response.result.orElseGet { null }
        if (result?.resolvedProvider != FederatedIdentityProvider.FEDERATED_IDENTITY_PROVIDER_GOOGLE) {
          return@callMutation AuthMethodsResult.ProtocolFailure
        }
      }
      if (response.isSuccessful) AuthMethodsResult.Success(Unit) else response.mapError()
    }
  }

  /**
   * The request always names the Google provider; no other provider can be unlinked through this
   * method.
   */
  suspend fun unlinkGoogle(): AuthMethodsResult<Unit> = callMutation {
    val request =
      UnlinkFederatedIdentityRequest.newBuilder()
        .setProvider(FederatedIdentityProvider.FEDERATED_IDENTITY_PROVIDER_GOOGLE)
        .build()
    val response =
      networkController.unlinkFederatedIdentity(
        bodyBytes = request.toByteArray(),
        requestId = UUID.randomUUID()
      )
    val error = response.error.orElseGet { null }
    // An identity that is not linked counts as unlinked.
    if (
      response.isSuccessful ||
        error?.code == AuthErrorCode.AUTH_ERROR_CODE_FEDERATED_IDENTITY_NOT_LINKED
    ) {
      AuthMethodsResult.Success(Unit)
    } else {
      response.mapError()
    }
  }

  /**
   * Used by renamePasskey. An IOException becomes NetworkFailure, and any other throwable becomes
   * ProtocolFailure.
   */
  private suspend fun <T> call(
    block: suspend () -> AuthMethodsResult<T>
  ): AuthMethodsResult<T> =
    try {
      block()
    } catch (e: CancellationException) {
      throw e
    } catch (e: IOException) {
      Log.w(TAG, "Auth V2 sign-in method request failed", e)
      AuthMethodsResult.NetworkFailure
    } catch (e: Throwable) {
      Log.w(TAG, "Auth V2 sign-in method request was invalid", e)
      AuthMethodsResult.ProtocolFailure
    }

  /**
   * Used by delete, link and unlink. An IOException becomes DeliveryUnknown instead of
   * NetworkFailure, because the change may already have been applied on the server.
   */
  private suspend fun callMutation(
    block: suspend () -> AuthMethodsResult<Unit>
  ): AuthMethodsResult<Unit> =
    try {
      block()
    } catch (e: CancellationException) {
      throw e
    } catch (e: IOException) {
      Log.w(TAG, "Auth V2 mutation delivery is unknown", e)
      AuthMethodsResult.DeliveryUnknown
    } catch (e: Throwable) {
      Log.w(TAG, "Auth V2 mutation failed locally", e)
      AuthMethodsResult.ProtocolFailure
    }

  /**
   * Returns AuthMethodsResult<Nothing>, so it can be returned from any of the typed methods. Two
   * codes both map to Conflict and three map to Rejected. A missing error or an unlisted code
   * gives ProtocolFailure.
   */
  internal fun <T> AuthV2ServiceResponse<T>.mapError(): AuthMethodsResult<Nothing> =
    when (error.orElseGet { null }?.code) {
      AuthErrorCode.AUTH_ERROR_CODE_AUTHENTICATION_REQUIRED ->
        AuthMethodsResult.AuthenticationRequired
      AuthErrorCode.AUTH_ERROR_CODE_RECENT_AUTH_REQUIRED ->
        AuthMethodsResult.RecentAuthRequired
      AuthErrorCode.AUTH_ERROR_CODE_RECENT_AUTH_INVALID_OR_EXPIRED ->
        AuthMethodsResult.RecentAuthExpired
      AuthErrorCode.AUTH_ERROR_CODE_FEDERATED_IDENTITY_CONFLICT ->
        AuthMethodsResult.Conflict
      AuthErrorCode.AUTH_ERROR_CODE_FEDERATED_IDENTITY_NOT_LINKED ->
        AuthMethodsResult.NotLinked
      AuthErrorCode.AUTH_ERROR_CODE_PASSKEY_LIMIT_REACHED ->
        AuthMethodsResult.PasskeyLimitReached
      AuthErrorCode.AUTH_ERROR_CODE_RATE_LIMITED -> AuthMethodsResult.RateLimited
      AuthErrorCode.AUTH_ERROR_CODE_DEPENDENCY_UNAVAILABLE ->
        AuthMethodsResult.DependencyUnavailable
      AuthErrorCode.AUTH_ERROR_CODE_CONFLICT -> AuthMethodsResult.Conflict
      AuthErrorCode.AUTH_ERROR_CODE_PROTECTION_MODE_REQUIREMENTS_NOT_MET ->
        AuthMethodsResult.ProtectionRequirementsNotMet
      AuthErrorCode.AUTH_ERROR_CODE_INVALID_REQUEST,
      AuthErrorCode.AUTH_ERROR_CODE_AUTHENTICATION_FAILED,
      AuthErrorCode.AUTH_ERROR_CODE_PASSKEY_INVALID_OR_EXPIRED -> AuthMethodsResult.Rejected
      else -> AuthMethodsResult.ProtocolFailure
    }

  companion object {
    private val TAG = Log.tag(AuthMethodsRepository::class.java)
    /**
     * The range is given in bytes and is checked by both renamePasskey and deletePasskey.
     */
    val CREDENTIAL_ID_SIZE_RANGE = 16..1024
    private const val MAX_FIREBASE_TOKEN_LENGTH = 16_384
  }
}
