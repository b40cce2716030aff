package org.thoughtcrime.securesms.conversation.colors

/**
 * The background colours of generated avatars (stands in for the missing host class). The
 * constant's name is what the store keeps per user.
 */
enum class AvatarColor(val colorInt: Int) {
  A100(0xFFE3E3FE.toInt()),
  A110(0xFFDDE7FC.toInt()),
  A120(0xFFD8E8F0.toInt()),
  A130(0xFFCDE4CD.toInt()),
  A140(0xFFEAE0F8.toInt()),
  A150(0xFFF5E3FE.toInt()),
  A160(0xFFF6D8EC.toInt()),
  A170(0xFFF5D7D7.toInt()),
  A180(0xFFFEF5D0.toInt()),
  A190(0xFFEAE6D5.toInt()),
  A200(0xFFD2D2DC.toInt()),
  A210(0xFFD7D7D9.toInt()),
  UNKNOWN(0xFFD7D7D9.toInt());

  companion object {
    /** Any colour but [UNKNOWN]. */
    @JvmStatic
    fun random(): AvatarColor = entries.filter { it != UNKNOWN }.random()
  }
}
