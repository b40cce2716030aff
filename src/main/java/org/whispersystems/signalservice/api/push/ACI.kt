package org.whispersystems.signalservice.api.push

import java.util.UUID

/** The account identity of a user (stands in for the missing host library class). */
class ACI(uuid: UUID) : ServiceId(uuid) {

  override fun toString(): String = rawUuid.toString()

  companion object {
    @JvmStatic
    fun parseOrNull(raw: String?): ACI? = raw?.let { uuidOrNull(it) }?.let { ACI(it) }

    @JvmStatic
    fun parseOrThrow(raw: String?): ACI = parseOrNull(raw) ?: throw IllegalArgumentException("Invalid ACI: $raw")
  }
}
