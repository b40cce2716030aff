/* Stand-in backend (see BackendStub): the v2 pushes made when something happens to a user, and their details. */
package backend.stub

import clientapi.notifications.v1.PushDetails
import clientapi.notifications.v1.PushPresentation
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/** Each push by id; one would reach the device by Firebase as `payload_version=2, notification_id=<id>`. */
class Pushes {
  class Push(val id: String, val userId: Int, val title: String, val body: String, val deeplink: String, val createdAt: Long)
  val byId = ConcurrentHashMap<String, Push>()
  fun of(user: BackendStub.User): List<Push> = byId.values.filter { it.userId == user.id }.sortedBy { it.createdAt }
}

val BackendStub.pushes: Pushes get() = state(Pushes::class.java) { Pushes() }

/** Makes a push to [to] that [actor] did [what]; it opens [deeplink] (`/users?id=`, `/posts?id=`). */
internal fun BackendStub.push(to: BackendStub.User, actor: BackendStub.User, what: String, deeplink: String) {
  if (to.id == actor.id) return
  val id = UUID.randomUUID().toString()
  pushes.byId[id] = Pushes.Push(id, to.id, actor.name.ifBlank { actor.username }, what, "https://app.example$deeplink", System.currentTimeMillis())
}

internal fun BackendStub.pushRoutes() {
  route("GET", "/api/v2/notifications/push/{}") { call ->
    val push = pushes.byId[call.params[0].lowercase()] ?: throw BackendStub.Status(404, "no push ${call.params[0]}")
    if (push.userId != call.me().id) throw BackendStub.Status(403, "not your push")
    proto(PushDetails(notification_id = push.id, schema_version = 1, created_at_unix_ms = push.createdAt,
      expires_at_unix_ms = push.createdAt + TimeUnit.DAYS.toMillis(7), presentation = PushPresentation(title = push.title, body = push.body),
      deeplink = push.deeplink))
  }
}
