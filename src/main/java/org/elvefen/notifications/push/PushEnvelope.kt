/*
 * Sorts push data by payload_version. A missing, 0 or 1 version means Legacy, and 2 with a valid
 * notification_id means V2. Anything else, including 2 without one, is Unsupported.
 */
package org.elvefen.notifications.push

internal sealed interface PushEnvelope {
  data object Legacy : PushEnvelope
  data class V2(val notificationId: String) : PushEnvelope
  data object Unsupported : PushEnvelope

  companion object {
    fun parse(data: Map<String, String>): PushEnvelope = when (data["payload_version"]) {
      null, "0", "1" -> Legacy
      "2" -> canonicalPushId(data["notification_id"])?.let(::V2) ?: Unsupported
      else -> Unsupported
    }
  }
}
