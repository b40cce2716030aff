package org.thoughtcrime.securesms.registration

import android.app.Application
import androidx.core.content.edit
import org.signal.libsignal.protocol.util.KeyHelper
import org.signal.libsignal.zkgroup.profiles.ProfileKey
import org.thoughtcrime.securesms.crypto.ProfileKeyUtil
import android.util.Base64

/**
 * The values a registration of this install sends: its registration ids (made once per install
 * and kept) and the profile key of a number (kept per number, so registering the same number again
 * keeps the profile readable to contacts).
 */
class RegistrationRepository(private val application: Application) {

  private val prefs get() = application.getSharedPreferences(FILE_NAME, 0)

  val registrationId: Int
    get() = idFor(KEY_REGISTRATION_ID)

  val pniRegistrationId: Int
    get() = idFor(KEY_PNI_REGISTRATION_ID)

  fun getProfileKey(e164: String): ProfileKey {
    val key = KEY_PROFILE_KEY_PREFIX + e164
    prefs.getString(key, null)?.let { return ProfileKey(Base64.decode(it, Base64.NO_WRAP)) }
    val profileKey = ProfileKeyUtil.createNew()
    prefs.edit { putString(key, Base64.encodeToString(profileKey.serialize(), Base64.NO_WRAP)) }
    return profileKey
  }

  private fun idFor(key: String): Int {
    if (prefs.contains(key)) return prefs.getInt(key, 0)
    val id = KeyHelper.generateRegistrationId(false)
    prefs.edit { putInt(key, id) }
    return id
  }

  private companion object {
    const val FILE_NAME = "registration"
    const val KEY_REGISTRATION_ID = "registration_id"
    const val KEY_PNI_REGISTRATION_ID = "pni_registration_id"
    const val KEY_PROFILE_KEY_PREFIX = "profile_key:"
  }
}
