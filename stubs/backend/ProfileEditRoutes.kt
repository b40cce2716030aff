/* Stand-in backend (see BackendStub): the details a user edits on their own profile, and contacts' birthdays. */
package backend.stub

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.concurrent.ConcurrentHashMap
import org.elvefen.request.models.ContactsUUIDRequest
import org.elvefen.request.models.UpdateBirthDay
import org.elvefen.request.models.UpdateGender

/** Each user's gender (-1 unset), birthday (epoch seconds, as the app sends it; 0 unset) and profile "about" text, by user id. */
class ProfileDetails {
  val gender = ConcurrentHashMap<Int, Int>()
  val birthday = ConcurrentHashMap<Int, Long>()
  val about = ConcurrentHashMap<Int, String>()
}

val BackendStub.profileDetails: ProfileDetails get() = state(ProfileDetails::class.java) { ProfileDetails() }

internal fun BackendStub.profileEditRoutes() {
  route("PATCH", "/api/v1/profile/gender") { call ->
    val gender = read(call, UpdateGender::class.java).gender
    if (gender !in 0..3) throw BackendStub.Status(400, "no such gender")
    profileDetails.gender[call.me().id] = gender
    json(mapOf("success" to true))
  }
  route("PATCH", "/api/v1/profile/birthday") { call ->
    profileDetails.birthday[call.me().id] = read(call, UpdateBirthDay::class.java).birthday
    json(mapOf("success" to true))
  }
  // Those of the given users whose birthday (UTC day of year) is today, or tomorrow when asked.
  route("POST", "/api/v1/users/get_birthdays") { call ->
    call.me()
    val r = read(call, ContactsUUIDRequest::class.java)
    val today = LocalDate.now(ZoneOffset.UTC)
    val days = listOf(today, today.plusDays(1)).take(if (r.tomorrows) 2 else 1).map { it.monthValue to it.dayOfMonth }
    json(r.uuids.mapNotNull { uuid -> users.values.firstOrNull { it.uuid == uuid } }.mapNotNull { u ->
      val born = profileDetails.birthday[u.id]?.let { Instant.ofEpochSecond(it).atZone(ZoneOffset.UTC).toLocalDate() }
      if (born == null || (born.monthValue to born.dayOfMonth) !in days) null
      else mapOf("userId" to u.id, "uuid" to u.uuid, "username" to u.username, "profileName" to u.name, "avatar" to u.avatar,
        "birthday" to born.toString())
    })
  }
}
