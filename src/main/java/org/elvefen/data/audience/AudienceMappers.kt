/*
 * Maps an API User to an AudiencePerson, preferring a system contact name looked up by uuid over
 * the server-provided name.
 */
package org.elvefen.data.audience

import clientapi.common.v1.User
import org.elvefen.domain.audience.model.AudiencePerson
import org.thoughtcrime.securesms.recipients.ContactNameLookup

fun User.toAudiencePerson(): AudiencePerson {
  val first = ContactNameLookup.systemContactName(uuid) ?: name

  return AudiencePerson(
    id = id,
    username = username,
    name = first,
    avatarUrl = avatar?.small?.takeIf { it.isNotEmpty() } ?: avatar?.large?.takeIf { it.isNotEmpty() },
    verified = badges?.verified ?: false,
    premium = badges?.premium ?: false,
    business = badges?.business ?: false
  )
}
