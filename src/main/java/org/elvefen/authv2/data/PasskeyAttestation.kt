/*
 * Carries a passkey attestation's raw credential id, client data and attestation object bytes,
 * plus its list of authenticator transports.
 */
package org.elvefen.authv2.data

import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos

data class PasskeyAttestation(
    val credentialId: ByteArray,
    val clientDataJson: ByteArray,
    val attestationObject: ByteArray,
    val transports: List<AuthV2Protos.AuthenticatorTransport>
)
