/* Stand-in backend (see BackendStub): single posts, post lists, reactions, collections, reposts and post edits. */
package backend.stub

import clientapi.collections.v1.AddToCollectionResponse
import clientapi.collections.v1.CollectionPostsResponse
import clientapi.collections.v1.RemoveFromCollectionResponse
import clientapi.posts.v1.PostCounters
import clientapi.posts.v1.PostListResponse
import clientapi.posts.v1.PostResponse
import clientapi.posts.v1.PostViewerState
import clientapi.reactions.v1.LikeRequest
import clientapi.reactions.v1.LikeResponse
import clientapi.reactions.v1.PostReaction
import clientapi.reactions.v1.PostReactionsResponse
import clientapi.reactions.v1.Reaction
import clientapi.reactions.v1.ReactionCatalogResponse
import clientapi.reactions.v1.UnlikeResponse
import clientapi.reposts.v1.CreateRepostResponse
import clientapi.reposts.v1.DeleteRepostResponse
import clientapi.reposts.v1.RepostItem
import clientapi.reposts.v1.RepostListResponse
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okio.ByteString
import org.elvefen.request.models.UpdatePostDescription
import org.elvefen.request.models.UpdatePostSettings

/** What users did to posts: reactions (post id → user id → reaction key), saves and reposts. */
class PostActions {
  val reactions = ConcurrentHashMap<String, MutableMap<Int, String>>()
  val collections = ConcurrentHashMap<Int, MutableList<String>>()
  class Repost(val id: String, val postId: String, val userId: Int, val at: Instant)
  val reposts: MutableList<Repost> = CopyOnWriteArrayList()
  /** The reactions the server offers; the first is the default (a plain like). */
  val catalog = listOf(Reaction("like", "❤️", true), Reaction("laugh", "😂"), Reaction("wow", "😮"), Reaction("sad", "😢"))
}

val BackendStub.postActions: PostActions get() = state(PostActions::class.java) { PostActions() }

/** Adds a post by [author] to the server's posts. */
fun BackendStub.addPost(author: BackendStub.User, description: String, at: Instant = Instant.now()): StoredPost =
  StoredPost(nextId().toString(), author.id, description, at).also { posts += it }

internal fun BackendStub.post(id: String): StoredPost = posts.firstOrNull { it.id == id } ?: throw BackendStub.Status(404, "no post $id")

internal fun BackendStub.counters(post: StoredPost) = PostCounters(
  likes = postActions.reactions[post.id]?.size?.toLong() ?: 0L,
  comments = commentStore.comments.count { it.postId == post.id }.toLong(),
  views = 0,
  super_likes = 0,
  reposts = postActions.reposts.count { it.postId == post.id }.toLong(),
  collections = postActions.collections.values.count { post.id in it }.toLong(),
  shares = shares.byId.values.count { it.postId == post.id }.toLong(),
  unknownFields = ByteString.EMPTY,
)

internal fun BackendStub.viewerState(post: StoredPost, viewer: BackendStub.User) = PostViewerState(
  is_liked = postActions.reactions[post.id]?.containsKey(viewer.id) == true,
  is_collected = postActions.collections[viewer.id]?.contains(post.id) == true,
  is_self = post.authorId == viewer.id,
  seen = false,
  is_reposted = postActions.reposts.any { it.postId == post.id && it.userId == viewer.id },
  target_status = targetStatus(post, viewer),
  unknownFields = ByteString.EMPTY,
)

/** One page of [all] after the item whose id is [cursor]; the next cursor is empty on the last page. */
internal fun <T> page(all: List<T>, cursor: String?, limit: Int, id: (T) -> String): Pair<List<T>, String> {
  val from = cursor?.takeIf { it.isNotEmpty() }?.let { c -> all.indexOfFirst { id(it) == c } + 1 } ?: 0
  val items = all.drop(from).take(limit)
  return items to if (from + items.size < all.size) id(items.last()) else ""
}

internal fun BackendStub.postRoutes() {
  route("GET", "/api/v2/post/{}") { call ->
    proto(PostResponse(toProto(post(call.params[0]), call.me()), ByteString.EMPTY))
  }
  fun postsOf(call: BackendStub.Call, authorId: Int): BackendStub.Reply {
    val me = call.me()
    val (items, next) = page(posts.filter { it.authorId == authorId }.sortedByDescending { it.createdAt },
      call.query["cursor"], call.query["limit"]?.toIntOrNull() ?: 20) { it.id }
    return proto(PostListResponse(items.map { toProto(it, me) }, next, next.isNotEmpty(), ByteString.EMPTY))
  }
  route("GET", "/api/v2/me/posts") { call -> postsOf(call, call.me().id) }
  route("GET", "/api/v2/users/{}/posts") { call -> postsOf(call, call.params[0].toInt()) }

  // Reactions: one per user and post; reacting again changes it.
  route("POST", "/api/v2/reactions/posts/{}") { call ->
    val me = call.me()
    val post = post(call.params[0])
    val key = LikeRequest.ADAPTER.decode(call.body).reaction.ifEmpty { postActions.catalog.first { it.is_default }.key }
    if (postActions.catalog.none { it.key == key }) throw BackendStub.Status(400, "unknown reaction $key")
    postActions.reactions.getOrPut(post.id) { ConcurrentHashMap() }[me.id] = key
    proto(LikeResponse())
  }
  route("DELETE", "/api/v2/reactions/posts/{}") { call ->
    val me = call.me()
    postActions.reactions[post(call.params[0]).id]?.remove(me.id)
    proto(UnlikeResponse())
  }
  route("GET", "/api/v2/reactions/posts/{}") { call ->
    val me = call.me()
    val all = postActions.reactions[post(call.params[0]).id].orEmpty().entries.toList()
    val (items, next) = page(all, call.query["cursor"], call.query["limit"]?.toIntOrNull() ?: 20) { it.key.toString() }
    proto(PostReactionsResponse(items.map { PostReaction(userProto(users.getValue(it.key), me), it.value) }, next))
  }
  route("GET", "/api/v2/reactions/catalog") { call ->
    call.me()
    proto(ReactionCatalogResponse(postActions.catalog))
  }

  // Collections: the posts a user saved, newest save first.
  route("PUT", "/api/v2/collections/{}") { call ->
    val saved = postActions.collections.getOrPut(call.me().id) { CopyOnWriteArrayList() }
    val id = post(call.params[0]).id
    if (id !in saved) saved.add(0, id)
    proto(AddToCollectionResponse(ByteString.EMPTY))
  }
  route("DELETE", "/api/v2/collections/{}") { call ->
    postActions.collections[call.me().id]?.remove(call.params[0])
    proto(RemoveFromCollectionResponse(ByteString.EMPTY))
  }
  route("GET", "/api/v2/collections") { call ->
    val me = call.me()
    val saved = postActions.collections[me.id].orEmpty().mapNotNull { id -> posts.firstOrNull { it.id == id } }
    val (items, next) = page(saved, call.query["cursor"], call.query["limit"]?.toIntOrNull() ?: 20) { it.id }
    proto(CollectionPostsResponse(items.map { toProto(it, me) }, next, next.isNotEmpty(), ByteString.EMPTY))
  }

  // Reposts.
  route("PUT", "/api/v2/reposts/{}") { call ->
    val me = call.me()
    val post = post(call.params[0])
    if (postActions.reposts.none { it.postId == post.id && it.userId == me.id }) {
      postActions.reposts += PostActions.Repost(nextId().toString(), post.id, me.id, Instant.now())
    }
    proto(CreateRepostResponse())
  }
  route("DELETE", "/api/v2/reposts/{}") { call ->
    val me = call.me()
    postActions.reposts.removeIf { it.postId == call.params[0] && it.userId == me.id }
    proto(DeleteRepostResponse())
  }
  fun repostsOf(call: BackendStub.Call, userId: Int): BackendStub.Reply {
    val me = call.me()
    val all = postActions.reposts.filter { it.userId == userId }.sortedByDescending { it.at }
    val (items, next) = page(all, call.query["cursor"], call.query["limit"]?.toIntOrNull() ?: 20) { it.id }
    return proto(RepostListResponse(items.map { RepostItem(it.id, toProto(post(it.postId), me), it.at, ByteString.EMPTY) },
      next, next.isNotEmpty(), ByteString.EMPTY))
  }
  route("GET", "/api/v2/me/reposts") { call -> repostsOf(call, call.me().id) }
  route("GET", "/api/v2/users/{}/reposts") { call -> repostsOf(call, call.params[0].toInt()) }

  // The author's own edits and deletion.
  fun ownPost(call: BackendStub.Call, id: String): StoredPost =
    post(id).also { if (it.authorId != call.me().id) throw BackendStub.Status(403, "not your post") }
  route("POST", "/api/v1/posts/update_description") { call ->
    val body = read(call, UpdatePostDescription::class.java)
    ownPost(call, body.postId.toString()).description = body.description.orEmpty()
    json(mapOf("success" to true))
  }
  route("POST", "/api/v1/posts/update_settings") { call ->
    val body = read(call, UpdatePostSettings::class.java)
    ownPost(call, body.postId.toString()).apply {
      allowDownload = body.settings.allowDownload
      allowComment = body.settings.commentAvailable
    }
    json(mapOf("success" to true))
  }
  route("DELETE", "/api/v1/posts/{}") { call ->
    val post = ownPost(call, call.params[0])
    posts.remove(post)
    postActions.reactions.remove(post.id)
    postActions.reposts.removeIf { it.postId == post.id }
    postActions.collections.values.forEach { it.remove(post.id) }
    commentStore.comments.removeIf { it.postId == post.id }
    json(mapOf("success" to true, "data" to mapOf("success" to true)))
  }
}
