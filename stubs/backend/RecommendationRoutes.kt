/* Stand-in backend (see BackendStub): users recommended to follow. */
package backend.stub

import java.util.concurrent.ConcurrentHashMap

/** Whom each user dismissed from their recommendations (user id → dismissed ids). */
class DismissedRecommendations {
  val byUser = ConcurrentHashMap<Int, MutableSet<Int>>()
}

internal fun BackendStub.recommendationRoutes() {
  val dismissed = state(DismissedRecommendations::class.java) { DismissedRecommendations() }
  // Users I neither follow, blocked nor dismissed, the most followed first, paged by number from 1.
  route("GET", "/api/v1/user_recommendations") { call ->
    val me = call.me()
    val limit = call.query["limit"]?.toIntOrNull() ?: 12
    val page = call.query["page"]?.toIntOrNull() ?: 1
    val all = users.values.filter {
      it.id != me.id && it.id !in me.following && !blocks.between(me.id, it.id) && it.id !in dismissed.byUser[me.id].orEmpty()
    }.sortedByDescending { u -> users.values.count { u.id in it.following } }
    json(mapOf("data" to all.drop((page - 1) * limit).take(limit).map {
      mapOf("userId" to it.id, "uuid" to it.uuid, "profileName" to it.name, "username" to it.username, "avatarUrl" to it.avatar)
    }))
  }
  route("GET", "/api/v1/user_recommendations/dismiss") { call ->
    val id = user(call.query["user_id"]?.toIntOrNull() ?: throw BackendStub.Status(400, "no user_id")).id
    dismissed.byUser.getOrPut(call.me().id) { ConcurrentHashMap.newKeySet() } += id
    json(mapOf("success" to true))
  }
}
