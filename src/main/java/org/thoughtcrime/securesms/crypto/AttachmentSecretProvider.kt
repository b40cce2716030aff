/*
 * Hands out the install's attachment key. On the first read it makes 32 random bytes and stores
 * them Base64-encoded in private shared preferences, and every later read decodes that stored
 * value. One provider per process holds the application context.
 */
package org.thoughtcrime.securesms.crypto

import android.content.Context
import android.util.Base64
import androidx.core.content.edit
import java.security.SecureRandom

/** The key that attachment files of this install are encrypted with on disk. */
class AttachmentSecret(val modernKey: ByteArray)

/** Makes the install's [AttachmentSecret] once and keeps it. */
class AttachmentSecretProvider private constructor(private val context: Context) {

  val orCreateAttachmentSecret: AttachmentSecret
    /**
     * Synchronized on the provider, so two first reads cannot each generate and store a different
     * key.
     */
    @Synchronized get() {
      val prefs = context.getSharedPreferences(FILE_NAME, 0)
      prefs.getString(KEY_SECRET, null)?.let { return AttachmentSecret(Base64.decode(it, Base64.NO_WRAP)) }
      val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
      prefs.edit { putString(KEY_SECRET, Base64.encodeToString(key, Base64.NO_WRAP)) }
      return AttachmentSecret(key)
    }

  companion object {
    private const val FILE_NAME = "attachment_secret"
    private const val KEY_SECRET = "modern_key"

    @Volatile private var instance: AttachmentSecretProvider? = null

    @JvmStatic
    fun getInstance(context: Context): AttachmentSecretProvider =
      instance ?: synchronized(this) { instance ?: AttachmentSecretProvider(context.applicationContext).also { instance = it } }
  }
}
