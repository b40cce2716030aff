package org.thoughtcrime.securesms.keyvalue

import androidx.core.content.edit
import org.whispersystems.signalservice.api.push.ACI
import org.whispersystems.signalservice.api.push.PNI

/**
 * The local account: its identities on the chat server, its phone number, its credentials and the
 * social API token. Written when an account is registered or restored (part of [SignalStore]).
 */
object AccountValues {

  private const val KEY_ACI = "account.aci"
  private const val KEY_PNI = "account.pni"
  private const val KEY_E164 = "account.e164"
  private const val KEY_DEVICE_ID = "account.device_id"
  private const val KEY_SERVICE_PASSWORD = "account.service_password"
  private const val KEY_IS_REGISTERED = "account.is_registered"
  private const val KEY_SOCIAL_TOKEN = "account.social_token"

  /** The device id of the primary device on the chat server. */
  const val PRIMARY_DEVICE_ID = 1

  var aci: ACI?
    get() = ACI.parseOrNull(SignalStore.prefs().getString(KEY_ACI, null))
    set(value) = SignalStore.prefs().edit { putString(KEY_ACI, value?.toString()) }

  var pni: PNI?
    get() = PNI.parseOrNull(SignalStore.prefs().getString(KEY_PNI, null))
    set(value) = SignalStore.prefs().edit { putString(KEY_PNI, value?.toString()) }

  var e164: String?
    get() = SignalStore.prefs().getString(KEY_E164, null)
    set(value) = SignalStore.prefs().edit { putString(KEY_E164, value) }

  var deviceId: Int
    get() = SignalStore.prefs().getInt(KEY_DEVICE_ID, PRIMARY_DEVICE_ID)
    set(value) = SignalStore.prefs().edit { putInt(KEY_DEVICE_ID, value) }

  var servicePassword: String?
    get() = SignalStore.prefs().getString(KEY_SERVICE_PASSWORD, null)
    set(value) = SignalStore.prefs().edit { putString(KEY_SERVICE_PASSWORD, value) }

  var isRegistered: Boolean
    get() = SignalStore.prefs().getBoolean(KEY_IS_REGISTERED, false)
    set(value) = SignalStore.prefs().edit { putBoolean(KEY_IS_REGISTERED, value) }

  val isPrimaryDevice: Boolean
    get() = deviceId == PRIMARY_DEVICE_ID

  /** Bearer token of the social API; null until one was issued or after it was dropped. */
  var socialToken: String?
    get() = SignalStore.prefs().getString(KEY_SOCIAL_TOKEN, null)
    set(value) = SignalStore.prefs().edit { putString(KEY_SOCIAL_TOKEN, value) }
}
