/*
 * Turns the platform's passkey assertion JSON into a server completion request and journals it
 * before handing it to the gateway. First the assertion is parsed, then account attributes are
 * built from the ceremony's phone hint. If either step fails, the result is ProtocolFailure and
 * nothing is stored. The request bytes, a fresh UUID, the profile key and the FCM token go into a
 * PASSKEY bootstrap record, which the gateway then completes.
 */
package org.elvefen.authv2.data

import com.google.protobuf.ByteString
import java.util.UUID
import org.signal.core.util.logging.Log
import org.thoughtcrime.securesms.util.Util
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos

internal class CompleteAuthenticationAction(
  private val ceremony: PasskeyAuthenticationCeremony,
  private val gateway: ChatPasskeyGateway,
  private val platformResponseJson: String,
) {
  suspend operator fun invoke(): PasskeyAuthenticationResult {
    val assertion = try {
      PasskeyWebAuthnJson.parseAssertion(platformResponseJson)
    } catch (e: Throwable) {
      return PasskeyAuthenticationResult.ProtocolFailure
    }
    val accountAttributes = try {
      gateway.accountAttributesFactory.createForDiscoverableLogin(ceremony.e164Hint)
    } catch (error: Throwable) {
      Log.w(ChatPasskeyGateway.TAG, "Unable to prepare account attributes for passkey authentication", error)
      return PasskeyAuthenticationResult.ProtocolFailure
    }

    // The credential and the four WebAuthn fields are copied from the parsed assertion. The
    // request ID comes from the ceremony, not from the journal record's new UUID.
    val request = AuthV2Protos.CompletePasskeyAuthenticationRequest.newBuilder()
      .setRequestId(ByteString.copyFrom(ceremony.requestId))
      .setCredentialId(ByteString.copyFrom(assertion.credentialId))
      .setType(AuthV2Protos.PublicKeyCredentialType.PUBLIC_KEY_CREDENTIAL_TYPE_PUBLIC_KEY)
      .setResponse(
        AuthV2Protos.WebAuthnAssertionResponse.newBuilder()
          .setClientDataJson(ByteString.copyFrom(assertion.clientDataJson))
          .setAuthenticatorData(ByteString.copyFrom(assertion.authenticatorData))
          .setSignature(ByteString.copyFrom(assertion.signature))
          .setUserHandle(ByteString.copyFrom(assertion.userHandle)),
      )
      .setNewChatPassword(Util.getSecret(18))
      .setTransfer(false)
      .setAccountAttributes(accountAttributes.attributes)
      .setRequestedRecentAuthPurpose(AuthV2Protos.RecentAuthPurpose.RECENT_AUTH_PURPOSE_UNSPECIFIED)
      .build()

    // The request is journaled before it is sent so it can be resumed.
    val record = AuthV2BootstrapRecord(
      requestId = UUID.randomUUID(),
      requestBody = request.toByteArray(),
      profileKey = accountAttributes.profileKey.serialize(),
      fcmToken = accountAttributes.fcmToken,
      authenticationMethod = AuthV2BootstrapAuthenticationMethod.PASSKEY,
    )
    // A failed write returns before anything is sent, so no request leaves without its journal
    // entry.
    try {
      gateway.bootstrapStore.write(record)
    } catch (error: Throwable) {
      Log.w(ChatPasskeyGateway.TAG, "Passkey authentication request could not be journaled", error)
      return PasskeyAuthenticationResult.BootstrapStorageFailure
    }
    // The record, not the request object, is handed on, so completion works from the same bytes
    // that were journaled.
    return gateway.completeStoredAuthentication(record)
  }
}
