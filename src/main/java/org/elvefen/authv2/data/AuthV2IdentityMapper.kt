/*
 * Turns a server account-identity response into a VerifiedAuthIdentity, or into null when the
 * response does not hold up.
 */
package org.elvefen.authv2.data

import org.whispersystems.signalservice.api.push.ACI
import org.whispersystems.signalservice.api.push.PNI
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos

fun AuthV2Protos.AccountIdentityResponse.toVerifiedAuthIdentity(
  expectedE164: String = number
): VerifiedAuthIdentity? {
  // expectedE164 defaults to the response's own number, so that check only bites when a caller
  // passes the number it expects.
  if (
    uuid.isBlank() ||
    pni.isBlank() ||
    number != expectedE164 ||
    username.isBlank() ||
    token.isBlank() ||
    runCatching {
      ACI.parseOrThrow(uuid)
      PNI.parseOrThrow(pni)
    }.isFailure
  ) {
    return null
  }
  return VerifiedAuthIdentity(
    aci = uuid,
    pni = pni,
    e164 = number,
    username = username,
    storageCapable = storageCapable,
    socialToken = token,
    profileName = profileName.takeIf { hasProfileName() && it.isNotBlank() },
    avatarUrl = avatar.takeIf { hasAvatar() && it.isNotBlank() }
  )
}
