package org.elvefen.data.audience

import clientapi.common.v1.User
import org.elvefen.domain.audience.model.AudiencePerson
import org.thoughtcrime.securesms.recipients.ContactNameLookup

/**
 * A name from the device's contacts wins over the server-side name.
 */
fun User.toAudiencePerson(): AudiencePerson {
  val first = ContactNameLookup.systemContactName(uuid) ?: name

  // An empty small avatar falls back to large; missing badges read as false.
  return AudiencePerson(
    id = id,
    username = username,
    firstName = first,
    avatar = avatar?.small?.takeIf { it.isNotEmpty() } ?: avatar?.large?.takeIf { it.isNotEmpty() },
    isVerify = badges?.verified ?: false,
    isOfficial = badges?.premium ?: false,
    isBusiness = badges?.business ?: false
  )
}
