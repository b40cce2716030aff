/*
 * Defines navigation route strings for the authentication-method screens; passkeyDetail fills the
 * credentialId placeholder with unpadded, unwrapped URL-safe Base64.
 */
package org.elvefen.authsettings

import android.util.Base64

internal object AuthMethodsRoute {
  const val HUB = "hub"
  const val PASSKEYS = "passkeys"
  const val GOOGLE = "google"
  const val PASSKEY_DETAIL = "passkey/{credentialId}"

  fun passkeyDetail(credentialId: ByteArray): String {
    val encoded = Base64.encodeToString(credentialId, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    return "passkey/$encoded"
  }
}
