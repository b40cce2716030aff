/* Stand-in backend (see BackendStub): the signed-in user's profile and the home feed. */
package backend.stub

import clientapi.common.v1.User as UserProto
import clientapi.posts.v1.HomeFeedResponse
import clientapi.posts.v1.Post
import clientapi.posts.v1.PostFlags
import clientapi.common.v1.AccountKind
import java.time.Instant
import okio.ByteString

class StoredPost(val id: String, val authorId: Int, var description: String, val createdAt: Instant) {
  var allowDownload = true
  var allowComment = true
}

internal fun BackendStub.profileRoutes() {
  route("GET", "/api/v1/profile") { call ->
    val me = call.me()
    json(mapOf("id" to me.id, "profileName" to me.name, "username" to me.username, "avatar" to me.avatar,
      "isVerified" to false, "membershipTypes" to membershipsOf(me)))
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

internal fun BackendStub.toProto(post: StoredPost, viewer: BackendStub.User): Post {
  val author = users.getValue(post.authorId)
  return Post(
    id = post.id,
    author = userProto(author, viewer),
    description = post.description,
    hashtags = emptyList(),
    medias = emptyList(),
    created_at = post.createdAt,
    counters = counters(post),
    viewer = viewerState(post, viewer),
    flags = PostFlags(post.allowDownload, post.allowComment, false, false, ByteString.EMPTY),
    target_ad = null,
    unknownFields = ByteString.EMPTY,
  )
}

/** A user as [viewer] sees them in the protobuf answers. */
internal fun userProto(user: BackendStub.User, viewer: BackendStub.User) = UserProto(id = user.id.toString(),
  username = user.username, name = user.name, avatar = null, kind = AccountKind.ACCOUNT_KIND_REGULAR, badges = null,
  uuid = user.uuid, story_badge = null, is_self = user.id == viewer.id, is_followed = user.id in viewer.following,
  unknownFields = ByteString.EMPTY)
