package org.thoughtcrime.securesms.recipients

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.thoughtcrime.securesms.database.SignalDatabase
import org.whispersystems.signalservice.api.push.ServiceId

/**
 * The local id of a recipient: the row id in the recipient table (stands in for the missing host
 * class). [UNKNOWN] names no recipient.
 */
@Parcelize
data class RecipientId(private val id: Long) : Parcelable {

  fun toLong(): Long = id

  fun serialize(): String = id.toString()

  val isUnknown: Boolean
    get() = id == UNKNOWN_ID

  override fun toString(): String = "RecipientId::$id"

  companion object {
    private const val UNKNOWN_ID = -1L

    @JvmField
    val UNKNOWN = RecipientId(UNKNOWN_ID)

    @JvmStatic
    fun from(id: Long): RecipientId = if (id == UNKNOWN_ID) UNKNOWN else RecipientId(id)

    /** Reads an id written by [serialize]. */
    @JvmStatic
    fun from(serialized: String): RecipientId =
      from(serialized.toLongOrNull() ?: throw IllegalArgumentException("Not a recipient id: $serialized"))

    /** The recipient with this service id (a UUID) or, failing that, this phone number; made if new. */
    @JvmStatic
    fun fromSidOrE164(identifier: String): RecipientId {
      val serviceId = ServiceId.parseOrNull(identifier)
      return if (serviceId != null) {
        SignalDatabase.recipients.getOrInsertFromServiceId(serviceId)
      } else {
        SignalDatabase.recipients.getOrInsertFromE164(identifier)
      }
    }
  }
}
