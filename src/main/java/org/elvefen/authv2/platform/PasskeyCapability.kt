/*
 * Passkey support on the device. Only AVAILABLE allows passkeys to be used.
 */
package org.elvefen.authv2.platform

enum class PasskeyCapability {
  AVAILABLE,
  UNSUPPORTED_ANDROID_VERSION,
  CREDENTIAL_PROVIDER_UNAVAILABLE;

  val canUsePasskeys: Boolean
    get() = this == AVAILABLE
}
