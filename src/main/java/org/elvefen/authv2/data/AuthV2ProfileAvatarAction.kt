/*
 * Maps profile avatar actions to the integer wire codes 0, 1 and 2; fromWireCode returns the entry
 * whose code matches and throws IOException for any other value.
 */
package org.elvefen.authv2.data

import java.io.IOException

enum class AuthV2ProfileAvatarAction(val wireCode: Int) {
  KEEP_EXISTING(0),
  REMOVE(1),
  REPLACE(2);

  companion object {
    @Throws(IOException::class)
    fun fromWireCode(value: Int): AuthV2ProfileAvatarAction {
      return entries.firstOrNull { it.wireCode == value } ?: throw IOException("Unknown Auth V2 profile avatar action")
    }
  }

}
