/* Stand-in backend (see BackendStub): requests to message a user, which that user allows or denies. */
package backend.stub

import java.util.concurrent.CopyOnWriteArrayList
import org.elvefen.request.models.SendRequestForMessageAnswerParams
import org.elvefen.request.models.SendRequestForMessageParams

/** Each request from one user to another; status 1 waiting, 2 denied, 3 allowed. */
class MessageRequests {
  class Request(val id: Int, val fromId: Int, val toId: Int) {
    @Volatile var status = 1
  }
  val all: MutableList<Request> = CopyOnWriteArrayList()
  /** The latest request between the two, either way. */
  fun between(a: Int, b: Int) = all.lastOrNull { it.fromId == a && it.toId == b || it.fromId == b && it.toId == a }
}

val BackendStub.messageRequests: MessageRequests get() = state(MessageRequests::class.java) { MessageRequests() }

internal fun BackendStub.messageRequestRoutes() {
  fun ok() = json(mapOf("success" to true, "data" to mapOf("success" to true)))
  // A waiting request to the same user is kept, not repeated.
  route("POST", "/api/v1/message_requests") { call ->
    val me = call.me()
    val to = users[read(call, SendRequestForMessageParams::class.java).user_id.toInt()]?.takeIf { it.id != me.id }
      ?: throw BackendStub.Status(404, "no such user")
    if (blocks.between(me.id, to.id)) throw BackendStub.Status(403, "blocked")
    if (messageRequests.all.none { it.fromId == me.id && it.toId == to.id && it.status == 1 }) {
      messageRequests.all += MessageRequests.Request(nextId(), me.id, to.id)
    }
    ok()
  }
  // Only the user asked answers, and only a waiting request.
  fun answer(path: String, status: Int) = route("POST", path) { call ->
    val id = read(call, SendRequestForMessageAnswerParams::class.java).id
    val r = messageRequests.all.firstOrNull { it.id.toLong() == id && it.toId == call.me().id } ?: throw BackendStub.Status(404, "no request $id")
    if (r.status != 1) throw BackendStub.Status(409, "already answered")
    r.status = status
    ok()
  }
  answer("/api/v1/message_requests/allow", 3)
  answer("/api/v1/message_requests/deny", 2)
}
