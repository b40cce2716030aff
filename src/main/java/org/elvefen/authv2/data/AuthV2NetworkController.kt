/*
 * Declares the suspend transport calls for Auth V2. Each call takes an already-serialized request
 * body and returns an AuthV2ServiceResponse that wraps the matching AuthV2Protos response. Only
 * requestOtp and verifyOtp are abstract, so every implementation must supply them. All the other
 * methods have default bodies that throw UnsupportedOperationException, so an implementation opts
 * into passkey, federated identity and recent-auth features by overriding them. A caller that
 * reaches a method that was not overridden gets that exception instead of a response.
 */
package org.elvefen.authv2.data

import java.util.UUID

import org.whispersystems.signalservice.api.authv2.AuthV2ServiceResponse
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos

interface AuthV2NetworkController {
  /**
   * Besides the body, the OTP calls take the e164 string and a request UUID, and integrityToken
   * may be null; the declaration leaves it to the implementation how a null token is sent.
   */
  suspend fun requestOtp(
    e164: String,
    bodyBytes: ByteArray,
    requestId: UUID,
    integrityToken: String?
  ): AuthV2ServiceResponse<AuthV2Protos.RequestOtpResponse>

  suspend fun verifyOtp(
    e164: String,
    bodyBytes: ByteArray,
    requestId: UUID
  ): AuthV2ServiceResponse<AuthV2Protos.VerifyOtpResponse>

  suspend fun listPasskeys(bodyBytes: ByteArray): AuthV2ServiceResponse<AuthV2Protos.ListPasskeysResponse> =
    throw UnsupportedOperationException("Passkey management is not configured")

  /**
   * The rename, delete, link, unlink and authenticate calls take a requestId along with the body,
   * while the two list calls take only the body.
   */
  suspend fun renamePasskey(
    bodyBytes: ByteArray,
    requestId: UUID
  ): AuthV2ServiceResponse<AuthV2Protos.RenamePasskeyResponse> =
    throw UnsupportedOperationException("Passkey management is not configured")

  suspend fun deletePasskey(
    bodyBytes: ByteArray,
    requestId: UUID
  ): AuthV2ServiceResponse<AuthV2Protos.DeletePasskeyResponse> =
    throw UnsupportedOperationException("Passkey management is not configured")

  suspend fun listFederatedIdentities(bodyBytes: ByteArray): AuthV2ServiceResponse<AuthV2Protos.ListFederatedIdentitiesResponse> =
    throw UnsupportedOperationException("Federated identity management is not configured")

  suspend fun linkFederatedIdentity(
    bodyBytes: ByteArray,
    requestId: UUID
  ): AuthV2ServiceResponse<AuthV2Protos.LinkFederatedIdentityResponse> =
    throw UnsupportedOperationException("Federated identity management is not configured")

  suspend fun unlinkFederatedIdentity(
    bodyBytes: ByteArray,
    requestId: UUID
  ): AuthV2ServiceResponse<AuthV2Protos.UnlinkFederatedIdentityResponse> =
    throw UnsupportedOperationException("Federated identity management is not configured")

  suspend fun authenticateFederatedIdentity(
    bodyBytes: ByteArray,
    requestId: UUID
  ): AuthV2ServiceResponse<AuthV2Protos.FederatedAuthenticateResponse> =
    throw UnsupportedOperationException("Federated authentication is not configured")

  /**
   * Registration and authentication come in options/complete pairs, and neither step takes a
   * requestId.
   */
  suspend fun requestPasskeyRegistrationOptions(bodyBytes: ByteArray): AuthV2ServiceResponse<AuthV2Protos.PasskeyRegistrationOptionsResponse> =
    throw UnsupportedOperationException("Passkey registration is not configured")

  suspend fun completePasskeyRegistration(bodyBytes: ByteArray): AuthV2ServiceResponse<AuthV2Protos.CompletePasskeyRegistrationResponse> =
    throw UnsupportedOperationException("Passkey registration is not configured")

  suspend fun requestPasskeyAuthenticationOptions(bodyBytes: ByteArray): AuthV2ServiceResponse<AuthV2Protos.PasskeyAuthenticationOptionsResponse> =
    throw UnsupportedOperationException("Passkey authentication is not configured")

  suspend fun completePasskeyAuthentication(bodyBytes: ByteArray): AuthV2ServiceResponse<AuthV2Protos.CompletePasskeyAuthenticationResponse> =
    throw UnsupportedOperationException("Passkey authentication is not configured")

  /**
   * Recent-auth options reuse PasskeyAuthenticationOptionsResponse, but completion returns
   * RecentAuthResponse instead of CompletePasskeyAuthenticationResponse.
   */
  suspend fun requestRecentAuthPasskeyOptions(bodyBytes: ByteArray): AuthV2ServiceResponse<AuthV2Protos.PasskeyAuthenticationOptionsResponse> =
    throw UnsupportedOperationException("Recent authentication is not configured")

  suspend fun completeRecentAuthPasskey(bodyBytes: ByteArray): AuthV2ServiceResponse<AuthV2Protos.RecentAuthResponse> =
    throw UnsupportedOperationException("Recent authentication is not configured")
}
