/* Stand-in backend (see BackendStub): the signed-in user's profile and the home feed. */
package backend.stub

import clientapi.common.v1.User as UserProto
import clientapi.posts.v1.HomeFeedResponse
import clientapi.posts.v1.Post
import clientapi.posts.v1.PostCounters
import clientapi.common.v1.AccountKind
import java.time.Instant
import okio.ByteString
import java.util.concurrent.CopyOnWriteArrayList

class StoredPost(val id: String, val authorId: Int, val description: String, val createdAt: Instant)

val BackendStub.posts: MutableList<StoredPost> by lazy { CopyOnWriteArrayList() }

internal fun BackendStub.profileRoutes() {
  route("GET", "/api/v1/profile") { call ->
    val me = call.me()
    json(mapOf("id" to me.id, "profileName" to me.name, "username" to me.username, "avatar" to me.avatar,
      "isVerified" to false, "membershipTypes" to emptyList<String>()))
  }
  route("GET", "/api/v1/profile/counts") { call ->
    val me = call.me()
    json(mapOf("posts" to posts.count { it.authorId == me.id },
      "followers" to users.values.count { me.id in it.following }, "followings" to me.following.size))
  }
}

internal fun BackendStub.feedRoutes() {
  // Posts of the people the user follows and their own, newest first, paged by the last post id.
  route("GET", "/api/v2/feed") { call ->
    val me = call.me()
    val limit = call.query["limit"]?.toIntOrNull() ?: 20
    val all = posts.filter { it.authorId == me.id || it.authorId in me.following }.sortedByDescending { it.createdAt }
    val from = call.query["cursor"]?.let { c -> all.indexOfFirst { it.id == c } + 1 } ?: 0
    val page = all.drop(from).take(limit)
    val more = from + page.size < all.size
    proto(HomeFeedResponse(posts = page.map { toProto(it, me) }, next_cursor = if (more) page.last().id else "",
      has_more = more, all_caught_up = !more, unknownFields = ByteString.EMPTY))
  }
}

private fun BackendStub.toProto(post: StoredPost, viewer: BackendStub.User): Post {
  val author = users.getValue(post.authorId)
  return Post(
    id = post.id,
    author = UserProto(id = author.id.toString(), username = author.username, name = author.name, avatar = null,
      kind = AccountKind.ACCOUNT_KIND_REGULAR, badges = null, uuid = author.uuid, story_badge = null,
      is_self = author.id == viewer.id, is_followed = author.id in viewer.following, unknownFields = ByteString.EMPTY),
    description = post.description,
    hashtags = emptyList(),
    medias = emptyList(),
    created_at = post.createdAt,
    counters = PostCounters(0, 0, 0, 0, 0, 0, 0, ByteString.EMPTY),
    viewer = null,
    flags = null,
    target_ad = null,
    unknownFields = ByteString.EMPTY,
  )
}
