/*
 * Decides whether passkeys can be used on this device. It checks the Android version first, then
 * the Google Play services status. Below Android P passkeys are unsupported, and from
 * UPSIDE_DOWN_CAKE onward they are always available. Between those versions, the result depends on
 * Play services.
 */
package org.elvefen.authv2.platform

import android.content.Context
import android.os.Build
import org.thoughtcrime.securesms.util.PlayServicesUtil

class AndroidPasskeyCapabilityProvider(context: Context) : PasskeyCapabilityProvider {
  private val applicationContext = context.applicationContext

  override fun current(): PasskeyCapability {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      return PasskeyCapability.UNSUPPORTED_ANDROID_VERSION
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      return PasskeyCapability.AVAILABLE
    }

    // Treats a transient error as available. A missing or outdated Play services install makes the
    // credential provider unavailable.
    return when (PlayServicesUtil.getPlayServicesStatus(applicationContext)) {
      PlayServicesUtil.PlayServicesStatus.SUCCESS,
      PlayServicesUtil.PlayServicesStatus.TRANSIENT_ERROR ->
        PasskeyCapability.AVAILABLE
      PlayServicesUtil.PlayServicesStatus.NEEDS_UPDATE,
      PlayServicesUtil.PlayServicesStatus.MISSING ->
        PasskeyCapability.CREDENTIAL_PROVIDER_UNAVAILABLE
    }
  }
}
