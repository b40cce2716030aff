/*
 * Creates each profile key from 32 fresh bytes of its own SecureRandom.
 */
package org.thoughtcrime.securesms.crypto

import org.signal.libsignal.zkgroup.profiles.ProfileKey
import java.security.SecureRandom

object ProfileKeyUtil {

  /** A new random profile key. */
  @JvmStatic
  fun createNew(): ProfileKey {
    val bytes = ByteArray(32)
    SecureRandom().nextBytes(bytes)
    return ProfileKey(bytes)
  }
}
