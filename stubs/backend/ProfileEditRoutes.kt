/* Stand-in backend (see BackendStub): the details a user edits on their own profile. */
package backend.stub

import java.util.concurrent.ConcurrentHashMap
import org.elvefen.request.models.UpdateBirthDay
import org.elvefen.request.models.UpdateGender

/** Each user's gender (-1 unset) and birthday (0 unset), by user id. */
class ProfileDetails {
  val gender = ConcurrentHashMap<Int, Int>()
  val birthday = ConcurrentHashMap<Int, Long>()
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
}
