/*
 * Builds a passkey registration completion request from the platform's attestation JSON and stores
 * it on the gateway for completePendingRegistration to send.
 */
package org.elvefen.authv2.data

import com.google.protobuf.ByteString
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos

internal class CompleteRegistrationAction(
  private val displayName: String,
  private val ceremony: PasskeyRegistrationCeremony,
  private val gateway: ChatPasskeyGateway,
  private val platformResponseJson: String,
) {
  suspend operator fun invoke(): PasskeyRegistrationResult {
    // The name is trimmed, then cut to 64 characters. A 70-character name keeps its first 64, and
    // a name of only spaces becomes empty and fails on the next line.
    val trimmedName = displayName.trim().take(64)
    if (trimmedName.isBlank()) return PasskeyRegistrationResult.ProtocolFailure
    // Expiry is checked only after the name, so a blank name on an expired ceremony reports
    // ProtocolFailure, not CeremonyExpired.
    if (!ceremony.isUsable()) return PasskeyRegistrationResult.CeremonyExpired
    val attestation = try {
      PasskeyWebAuthnJson.parseAttestation(platformResponseJson)
    } catch (e: Throwable) {
      return PasskeyRegistrationResult.ProtocolFailure
    }
    val request = AuthV2Protos.CompletePasskeyRegistrationRequest.newBuilder()
      .setRequestId(ByteString.copyFrom(ceremony.requestId))
      .setDisplayName(trimmedName)
      .setCredentialId(ByteString.copyFrom(attestation.credentialId))
      .setType(AuthV2Protos.PublicKeyCredentialType.PUBLIC_KEY_CREDENTIAL_TYPE_PUBLIC_KEY)
      .setResponse(
        AuthV2Protos.WebAuthnAttestationResponse.newBuilder()
          .setClientDataJson(ByteString.copyFrom(attestation.clientDataJson))
          .setAttestationObject(ByteString.copyFrom(attestation.attestationObject))
          .addAllTransports(attestation.transports),
      )
      .build()
    gateway.pendingRegistrationBody = request.toByteArray()
    return gateway.completePendingRegistration()
  }
}
