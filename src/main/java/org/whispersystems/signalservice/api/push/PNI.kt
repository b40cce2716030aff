package org.whispersystems.signalservice.api.push

import java.util.UUID

/** The phone number identity of a user (stands in for the missing host library class). */
class PNI(uuid: UUID) : ServiceId(uuid) {

  override fun toString(): String = PREFIX + rawUuid

  companion object {
    internal const val PREFIX = "PNI:"

    /** Accepts the UUID with or without its "PNI:" prefix. */
    @JvmStatic
    fun parseOrNull(raw: String?): PNI? = raw?.removePrefix(PREFIX)?.let { uuidOrNull(it) }?.let { PNI(it) }

    @JvmStatic
    fun parseOrThrow(raw: String?): PNI = parseOrNull(raw) ?: throw IllegalArgumentException("Invalid PNI: $raw")
  }
}
