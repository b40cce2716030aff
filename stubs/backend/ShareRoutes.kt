/* Stand-in backend (see BackendStub): share links for posts and profiles, and the post a link opens. */
package backend.stub

import clientapi.posts.v1.PostResponse
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okio.ByteString
import org.elvefen.request.models.GenerateShareParams

/** Share links: id → what it shares (a post id or a user id) and who made it, with the scope. */
class Shares {
  class Share(val by: Int, val scope: String, val postId: String?, val userId: Int?)
  val byId = ConcurrentHashMap<String, Share>()
}

val BackendStub.shares: Shares get() = state(Shares::class.java) { Shares() }

internal fun BackendStub.shareRoutes() {
  route("POST", "/api/v1/shares/generate") { call ->
    val me = call.me()
    val p = read(call, GenerateShareParams::class.java)
    if (p.scope != "local" && p.scope != "external") throw BackendStub.Status(400, "unknown scope ${p.scope}")
    val share = when (p.shareType) {
      "post" -> Shares.Share(me.id, p.scope, post(p.postId?.toString() ?: throw BackendStub.Status(400, "no post_id")).id, null)
      "profile" -> Shares.Share(me.id, p.scope, null,
        (users.values.firstOrNull { it.username == p.username } ?: throw BackendStub.Status(404, "no user ${p.username}")).id)
      else -> throw BackendStub.Status(400, "unknown share_type ${p.shareType}")
    }
    val id = UUID.randomUUID().toString().take(12)
    shares.byId[id] = share
    json(mapOf("id" to id, "url" to "$baseUrl/s/$id"))
  }
  route("GET", "/api/v2/post") { call ->
    val me = call.me()
    val postId = shares.byId[call.query["share_id"].orEmpty()]?.postId ?: throw BackendStub.Status(404, "no such share")
    proto(PostResponse(toProto(post(postId), me), ByteString.EMPTY))
  }
}
