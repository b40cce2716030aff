/* Stand-in backend (see BackendStub): the signed-in user's profile and the home feed. */
package backend.stub

import clientapi.common.v1.User as UserProto
import clientapi.posts.v1.HomeFeedResponse
import clientapi.posts.v1.Post
import clientapi.posts.v1.PostFlags
import clientapi.common.v1.AccountKind
import java.time.Instant
import clientapi.feed.v1.ForYouFeedResponse
import clientapi.feed.v1.ForYouItem
import clientapi.posts.v1.PostListResponse
import clientapi.posts.v1.PostMediaType
import clientapi.reels.v1.ReelsResponse
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import okio.ByteString
import org.elvefen.request.models.TrendingParams

/** The recommended posts already handed to each user, per feed ("reels:<user id>" → post ids). */
class ServedRecommendations {
  val byUser = ConcurrentHashMap<String, MutableSet<String>>()
}

class StoredPost(val id: String, val authorId: Int, var description: String, val createdAt: Instant) {
  var allowDownload = true
  var allowComment = true
  val medias: MutableList<clientapi.posts.v1.PostMedia> = java.util.concurrent.CopyOnWriteArrayList()
}

internal fun BackendStub.profileRoutes() {
  route("GET", "/api/v1/profile") { call ->
    val me = call.me()
    json(mapOf("id" to me.id, "profileName" to me.name, "username" to me.username, "avatar" to me.avatar,
      "isVerified" to false, "membershipTypes" to membershipsOf(me), "gender" to (profileDetails.gender[me.id] ?: -1),
      "birthday" to (profileDetails.birthday[me.id] ?: 0L), "description" to profileDetails.about[me.id],
      "businessCategory" to businessCategoryOf(me)))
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
  // Recommendations: others' posts, newest first; reels and for-you hand out the next batch of ones not yet
  // handed to this user (reels: videos, the anchor post first).
  fun others(me: BackendStub.User) = posts.filter { it.authorId != me.id && !blocks.between(me.id, it.authorId) }
    .sortedByDescending { it.createdAt }
  route("GET", "/api/v2/grid") { call ->
    val me = call.me()
    val (items, next) = page(others(me), call.query["cursor"], call.query["limit"]?.toIntOrNull() ?: 20) { it.id }
    proto(PostListResponse(items.map { toProto(it, me) }, next, next.isNotEmpty(), ByteString.EMPTY))
  }
  val served = state(ServedRecommendations::class.java) { ServedRecommendations() }
  fun batch(feed: String, me: BackendStub.User, count: Int, pool: List<StoredPost>): List<StoredPost> {
    val seen = served.byUser.getOrPut("$feed:${me.id}") { ConcurrentHashMap.newKeySet() }
    return pool.filter { it.id !in seen }.take(count).onEach { seen += it.id }
  }
  route("GET", "/api/v2/reels") { call ->
    val me = call.me()
    val videos = others(me).filter { p -> p.medias.any { it.type == PostMediaType.POST_MEDIA_TYPE_VIDEO } }
    val anchor = videos.filter { it.id == call.query["anchor_post_id"] }
    val items = anchor + batch("reels", me, (call.query["count"]?.toIntOrNull() ?: 10) - anchor.size, videos - anchor.toSet())
    proto(ReelsResponse(items.map { toProto(it, me) }, page_positions = items.indices.toList()))
  }
  route("GET", "/api/v2/for-you") { call ->
    val me = call.me()
    val items = batch("for-you", me, call.query["count"]?.toIntOrNull() ?: 10, others(me))
    proto(ForYouFeedResponse(items.mapIndexed { i, p -> ForYouItem(toProto(p, me), i, ByteString.EMPTY) }, false, "", "", ByteString.EMPTY))
  }
  // Users ranked by the reactions their posts of the period drew, paged from 1.
  route("POST", "/api/v1/users/trending") { call ->
    val me = call.me()
    val params = read(call, TrendingParams::class.java)
    val since = when (params.time_interval) {
      "today" -> Instant.now().minus(Duration.ofDays(1)); "week" -> Instant.now().minus(Duration.ofDays(7))
      "month" -> Instant.now().minus(Duration.ofDays(30)); else -> Instant.EPOCH
    }
    val score = posts.filter { it.createdAt.isAfter(since) }.groupBy { it.authorId }
      .mapValues { (_, ps) -> ps.sumOf { postActions.reactions[it.id]?.size ?: 0 } }.filterValues { it > 0 }
    val ranked = score.entries.sortedByDescending { it.value }.map { users.getValue(it.key) }
    json(mapOf("success" to true, "data" to ranked.drop((params.page - 1) * params.limit).take(params.limit).map { profileData(it, me) }))
  }
}

internal fun BackendStub.toProto(post: StoredPost, viewer: BackendStub.User, target: clientapi.posts.v1.TargetAd? = null): Post {
  val author = users.getValue(post.authorId)
  return Post(
    id = post.id,
    author = userProto(author, viewer),
    description = post.description,
    hashtags = emptyList(),
    medias = post.medias,
    created_at = post.createdAt,
    counters = counters(post),
    viewer = viewerState(post, viewer),
    flags = PostFlags(post.allowDownload, post.allowComment, false, false, ByteString.EMPTY),
    target_ad = target,
    unknownFields = ByteString.EMPTY,
  )
}

/** A user as [viewer] sees them in the protobuf answers. */
internal fun userProto(user: BackendStub.User, viewer: BackendStub.User) = UserProto(id = user.id.toString(),
  username = user.username, name = user.name, avatar = null, kind = AccountKind.ACCOUNT_KIND_REGULAR, badges = null,
  uuid = user.uuid, story_badge = null, is_self = user.id == viewer.id, is_followed = user.id in viewer.following,
  unknownFields = ByteString.EMPTY)
