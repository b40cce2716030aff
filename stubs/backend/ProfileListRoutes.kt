/* Stand-in backend (see BackendStub): the users lists of a profile (followers, following, similar users) and my message requests. */
package backend.stub

import clientapi.followers.v1.FollowerListResponse
import clientapi.followers.v1.FollowingListResponse
import okio.ByteString

internal fun BackendStub.profileListRoutes() {
  fun followersOf(id: Int) = users.values.filter { id in it.following }.sortedBy { it.id }
  fun followingOf(user: BackendStub.User) = user.following.mapNotNull { users[it] }.sortedBy { it.id }
  fun <T> paged(call: BackendStub.Call, all: List<BackendStub.User>, answer: (List<clientapi.common.v1.User>, String) -> T) =
    page(all, call.query["cursor"], call.query["limit"]?.toIntOrNull() ?: 20) { it.id.toString() }
      .let { (items, next) -> answer(items.map { userProto(it, call.me()) }, next) }
  // Each list paged by user id, as /api/v2/followers.
  route("GET", "/api/v2/following") { call -> proto(paged(call, followingOf(call.me())) { u, c -> FollowingListResponse(u, c, ByteString.EMPTY) }) }
  route("GET", "/api/v2/users/{}/followers") { call ->
    proto(paged(call, followersOf(user(call.params[0].toIntOrNull() ?: 0).id)) { u, c -> FollowerListResponse(u, c, ByteString.EMPTY) })
  }
  route("GET", "/api/v2/users/{}/following") { call ->
    proto(paged(call, followingOf(user(call.params[0].toIntOrNull() ?: 0))) { u, c -> FollowingListResponse(u, c, ByteString.EMPTY) })
  }
  // Users I neither am, follow nor blocked, the most followed first; with user_id, those followed by that user's followers.
  route("GET", "/api/v1/users/recommendations/similar") { call ->
    val me = call.me()
    val of = call.query["user_id"]?.toIntOrNull()?.let { user(it) }
    val near = of?.let { o -> followersOf(o.id).flatMap { it.following }.toSet() }
    val all = users.values.filter {
      it.id != me.id && it.id != of?.id && it.id !in me.following && !blocks.between(me.id, it.id) && (near == null || it.id in near)
    }.sortedByDescending { u -> followersOf(u.id).size }
    json(mapOf("success" to true, "data" to mapOf("users" to all.map { profileData(it, me) })))
  }
  fun requests(call: BackendStub.Call, sent: Boolean) = call.me().let { me ->
    val mine = messageRequests.all.filter { if (sent) it.fromId == me.id else it.toId == me.id }
    json(mapOf("success" to true, "data" to mapOf("items" to mine.reversed().mapNotNull { r ->
      users[if (sent) r.toId else r.fromId]?.let { mapOf("id" to r.id, "status" to r.status, "user" to profileData(it, me)) }
    })))
  }
  route("GET", "/api/v1/message_requests") { call -> requests(call, sent = false) }
  route("GET", "/api/v1/message_requests/sent") { call -> requests(call, sent = true) }
}
