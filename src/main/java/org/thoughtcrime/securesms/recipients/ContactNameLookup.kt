package org.thoughtcrime.securesms.recipients

import org.thoughtcrime.securesms.database.SignalDatabase
import org.whispersystems.signalservice.api.push.ServiceId

/**
 * The name the device's contacts give a user of the chat server (stands in for the missing host
 * class), so the app shows the user the name they know.
 */
object ContactNameLookup {

  /** The contact name of the user with this service id (UUID), or null when there is none. */
  @JvmStatic
  fun systemContactName(uuid: String?): String? {
    val serviceId = ServiceId.parseOrNull(uuid) ?: return null
    val id = SignalDatabase.recipients.getByServiceId(serviceId).orElse(null) ?: return null
    return SignalDatabase.recipients.getRecord(id).systemProfileName.toString().takeIf { it.isNotBlank() }
  }
}
