package org.elvefen.authsettings

import org.elvefen.authv2.data.PasskeyRegistrationCeremony

/** Effects handled by the platform: creating a passkey or acquiring a Google credential. */
sealed interface AuthMethodsPlatformEffect {
  data class CreatePasskey(val ceremony: PasskeyRegistrationCeremony) : AuthMethodsPlatformEffect
  /**
   * A data object: it has no parameters, so every use compares equal.
   */
  data object AcquireGoogleCredential : AuthMethodsPlatformEffect
}
