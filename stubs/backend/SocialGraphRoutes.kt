/* Stand-in backend (see BackendStub): follows, followers, other users' profiles and user search. */
package backend.stub

import clientapi.followers.v1.FollowerListResponse
import java.util.concurrent.ConcurrentHashMap
import okio.ByteString
import org.elvefen.request.models.SearchHistoryRequest
import org.elvefen.request.models.SubscribeParams

/** Whom each user looked up in search (user id → looked-up ids, latest first). */
class SearchHistory {
  val byUser = ConcurrentHashMap<Int, MutableList<Int>>()
}

internal fun BackendStub.user(id: Int): BackendStub.User = users[id] ?: throw BackendStub.Status(404, "no user $id")

/** A user as [viewer] sees them in the JSON answers (ProfileData). */
internal fun BackendStub.profileData(user: BackendStub.User, viewer: BackendStub.User): Map<String, Any?> =
  messageRequests.between(viewer.id, user.id).let { request -> mapOf(
  "id" to user.id, "profileName" to user.name, "username" to user.username, "avatar" to user.avatar,
  "isSubscribed" to (user.id in viewer.following), "isFollowing" to (user.id in viewer.following),
  "isSelf" to (user.id == viewer.id), "membershipTypes" to membershipsOf(user), "description" to profileDetails.about[user.id],
  "messageRequestId" to request?.id, "messageRequestStatus" to request?.status, "businessCategory" to businessCategoryOf(user),
) }

/** The category of [user]'s business profile, as the profile answers carry it. */
internal fun BackendStub.businessCategoryOf(user: BackendStub.User) =
  business.profiles[user.id]?.categoryId?.let { id -> business.categories.firstOrNull { it.id == id } }

/** The short form (UserModel) used in lists. */
internal fun userModel(user: BackendStub.User, viewer: BackendStub.User): Map<String, Any?> = mapOf(
  "id" to user.id, "profileName" to user.name, "username" to user.username, "avatar" to user.avatar,
  "isFollowing" to (user.id in viewer.following), "is_self" to (user.id == viewer.id), "membershipTypes" to emptyList<String>(),
)

internal fun BackendStub.socialGraphRoutes() {
  route("POST", "/api/v1/followers/subscribe") { call ->
    val me = call.me()
    val target = user(read(call, SubscribeParams::class.java).userId)
    if (target.id == me.id) throw BackendStub.Status(400, "cannot follow yourself")
    me.following += target.id
    push(target, me, "followed you", "/users?id=${me.id}")
    json(mapOf("success" to true))
  }
  route("POST", "/api/v1/followers/unsubscribe") { call ->
    call.me().following -= read(call, SubscribeParams::class.java).userId
    json(mapOf("success" to true))
  }
  // Removes one of my followers.
  route("POST", "/api/v1/followers/delete_follower") { call ->
    val me = call.me()
    user(read(call, SubscribeParams::class.java).userId).following -= me.id
    json(mapOf("success" to true))
  }
  // My followers, paged by user id.
  route("GET", "/api/v2/followers") { call ->
    val me = call.me()
    val all = users.values.filter { me.id in it.following }.sortedBy { it.id }
    val (items, next) = page(all, call.query["cursor"], call.query["limit"]?.toIntOrNull() ?: 20) { it.id.toString() }
    proto(FollowerListResponse(items.map { userProto(it, me) }, next, ByteString.EMPTY))
  }

  fun lookUp(call: BackendStub.Call): BackendStub.User {
    val q = call.query
    return users.values.firstOrNull {
      (q["user_id"] != null && it.id.toString() == q["user_id"]) || (q["username"] != null && it.username == q["username"]) ||
        (q["uuid"] != null && it.uuid == q["uuid"])
    } ?: throw BackendStub.Status(404, "no such user")
  }
  route("GET", "/api/v1/users/profile/info") { call -> json(profileData(lookUp(call).also { recordGuest(call.me(), it) }, call.me())) }
  route("GET", "/api/v1/users/profile/counts") { call ->
    call.me()
    val user = lookUp(call)
    json(mapOf("posts" to posts.count { it.authorId == user.id },
      "followers" to users.values.count { user.id in it.following }, "followings" to user.following.size))
  }
  route("GET", "/api/v1/users/by-uuid/{}") { call ->
    val me = call.me()
    val user = users.values.firstOrNull { it.uuid == call.params[0] } ?: throw BackendStub.Status(404, "no account")
    json(mapOf("success" to true, "data" to profileData(user, me)))
  }

  // Users whose username or name contains the query, paged by user id.
  route("GET", "/api/v1/users/search") { call ->
    val me = call.me()
    val query = call.query["username"].orEmpty().trim().lowercase()
    val all = users.values.filter {
      it.id != me.id && query.isNotEmpty() && (query in it.username.lowercase() || query in it.name.lowercase())
    }.sortedBy { it.id }
    val (items, next) = page(all, call.query["cursor"], call.query["limit"]?.toIntOrNull() ?: 20) { it.id.toString() }
    json(mapOf("success" to true, "data" to mapOf("users" to items.map { profileData(it, me) }, "cursor" to next.ifEmpty { null })))
  }
  val history = state(SearchHistory::class.java) { SearchHistory() }
  route("GET", "/api/v1/users/search/history") { call ->
    val me = call.me()
    json(mapOf("users" to history.byUser[me.id].orEmpty().mapNotNull { users[it] }.map { userModel(it, me) }))
  }
  route("POST", "/api/v1/users/search/history") { call ->
    val me = call.me()
    val id = user(read(call, SearchHistoryRequest::class.java).userId).id
    history.byUser.getOrPut(me.id) { java.util.concurrent.CopyOnWriteArrayList() }.apply { remove(id); add(0, id) }
    json(mapOf("success" to true))
  }
  route("DELETE", "/api/v1/users/search/history/{}") { call ->
    history.byUser[call.me().id]?.remove(call.params[0].toInt())
    json(mapOf("success" to true))
  }
}
