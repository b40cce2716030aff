package org.elvefen.authv2.data

import org.signal.libsignal.zkgroup.profiles.ProfileKey
import org.whispersystems.signalservice.api.push.ACI
import org.whispersystems.signalservice.api.push.PNI

/**
 * A sign-in that the server confirmed and the journal holds (see verifiedSessionOrNull): the
 * account's identifiers and the credentials and keys this install registered it with. The account
 * finalization and the profile finalization work from it.
 */
data class AuthV2VerifiedBootstrapSession(
  val aci: ACI,
  val pni: PNI,
  val e164: String,
  val chatPassword: String,
  val registrationId: Int,
  val pniRegistrationId: Int,
  val profileKey: ProfileKey,
  val fcmToken: String?,
  val username: String,
  val socialToken: String,
  val hasStorageServiceRestoredData: Boolean,
  val pendingProfile: AuthV2PendingProfile,
) {
  /** The chat password and social token never appear in logs. */
  override fun toString(): String = "AuthV2VerifiedBootstrapSession(<redacted>)"
}
