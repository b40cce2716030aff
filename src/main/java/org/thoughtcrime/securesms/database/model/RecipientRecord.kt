package org.thoughtcrime.securesms.database.model

import org.thoughtcrime.securesms.database.RecipientTable
import org.thoughtcrime.securesms.profiles.ProfileName
import org.thoughtcrime.securesms.recipients.RecipientId
import org.whispersystems.signalservice.api.push.ServiceId

/** One row of the [RecipientTable] (stands in for the missing host class). */
data class RecipientRecord(
  val id: RecipientId,
  val serviceId: ServiceId?,
  val e164: String?,
  val groupId: String?,
  val registered: Int,
  val systemProfileName: ProfileName,
  val profileName: ProfileName,
  val username: String?,
  val profileAvatar: String?,
  val profileKey: String?,
  val isProfileSharing: Boolean,
  val lastProfileFetch: Long
)
