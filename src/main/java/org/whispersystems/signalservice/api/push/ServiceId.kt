package org.whispersystems.signalservice.api.push

import java.util.UUID

/**
 * The host's account identifier on the chat server (stands in for the missing host library
 * class): an [ACI] (account) or a [PNI] (phone number identity), each a UUID. A PNI is written
 * with its "PNI:" prefix, an ACI as the bare UUID.
 */
sealed class ServiceId(val rawUuid: UUID) {

  abstract override fun toString(): String

  override fun equals(other: Any?): Boolean =
    other is ServiceId && other.javaClass == javaClass && other.rawUuid == rawUuid

  override fun hashCode(): Int = rawUuid.hashCode() * 31 + javaClass.hashCode()

  companion object {
    /** A bare UUID names an account, so it gives an [ACI]. */
    @JvmStatic
    fun from(uuid: UUID): ServiceId = ACI(uuid)

    /** Reads "uuid" as an [ACI] and "PNI:uuid" as a [PNI]; anything else gives null. */
    @JvmStatic
    fun parseOrNull(raw: String?): ServiceId? {
      if (raw.isNullOrBlank()) return null
      return if (raw.startsWith(PNI.PREFIX)) PNI.parseOrNull(raw) else ACI.parseOrNull(raw)
    }

    internal fun uuidOrNull(raw: String): UUID? =
      try {
        UUID.fromString(raw)
      } catch (e: IllegalArgumentException) {
        null
      }
  }
}
