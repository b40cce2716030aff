/* Stand-in backend (see BackendStub): comments and replies on posts. */
package backend.stub

import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import org.elvefen.request.models.CommentParams
import org.elvefen.request.models.CommentReplyParams
import org.elvefen.request.models.UpdateCommentRequest

/** A comment; [parentId] is the top-level comment a reply belongs to. */
class StoredComment(val id: String, val postId: String, val authorId: Int, var content: String?, val stickerId: Int?,
  val type: Int, val parentId: String?, val repliedUserId: Int?, val createdAt: Instant)

class CommentStore {
  val comments: MutableList<StoredComment> = CopyOnWriteArrayList()
}

val BackendStub.commentStore: CommentStore get() = state(CommentStore::class.java) { CommentStore() }

internal fun BackendStub.commentRoutes() {
  fun item(c: StoredComment, viewer: BackendStub.User): Map<String, Any?> {
    val author = users.getValue(c.authorId)
    return mapOf("id" to c.id, "postId" to c.postId.toLong(), "content" to c.content, "parentId" to c.parentId,
      "otherRepliesCount" to if (c.parentId == null) commentStore.comments.count { it.parentId == c.id } else null,
      "type" to c.type, "author" to mapOf("id" to author.id, "profileName" to author.name, "username" to author.username,
        "avatar" to author.avatar, "isFollowing" to (author.id in viewer.following), "is_self" to (author.id == viewer.id),
        "membershipTypes" to emptyList<String>()),
      "stickerInfo" to null, "username" to c.repliedUserId?.let { users[it]?.username }, "repliedUserId" to c.repliedUserId,
      "createdAt" to micros(c.createdAt))
  }
  fun list(call: BackendStub.Call, all: List<StoredComment>, defaultLimit: Int): BackendStub.Reply {
    val me = call.me()
    val (items, next) = page(all, call.query["cursor"], call.query["limit"]?.toIntOrNull() ?: defaultLimit) { it.id }
    return json(mapOf("comments" to items.map { item(it, me) }, "cursor" to next.ifEmpty { null }, "commentCount" to all.size))
  }
  fun commentable(id: Long): StoredPost =
    post(id.toString()).also { if (!it.allowComment) throw BackendStub.Status(403, "comments are off") }

  // Top-level comments of a post, newest first.
  route("GET", "/api/v1/comments/post_comments") { call ->
    val postId = call.query["postId"] ?: throw BackendStub.Status(400, "no postId")
    list(call, commentStore.comments.filter { it.postId == postId && it.parentId == null }.sortedByDescending { it.createdAt }, 10)
  }
  // Replies to one comment, oldest first.
  route("GET", "/api/v1/comments/comment_replies") { call ->
    val commentId = call.query["commentId"] ?: throw BackendStub.Status(400, "no commentId")
    list(call, commentStore.comments.filter { it.parentId == commentId }.sortedBy { it.createdAt }, 3)
  }
  route("POST", "/api/v1/comments/post_comment") { call ->
    val me = call.me()
    val p = read(call, CommentParams::class.java)
    if (p.content.isNullOrBlank() && p.stickerId == null) throw BackendStub.Status(400, "empty comment")
    val post = commentable(p.postId)
    val c = StoredComment(nextId().toString(), post.id, me.id, p.content, p.stickerId, p.type, null, null, Instant.now())
    commentStore.comments += c
    push(user(post.authorId), me, "commented on your post", "/posts?id=${post.id}")
    json(mapOf("id" to c.id))
  }
  route("POST", "/api/v1/comments/post_comment_reply") { call ->
    val me = call.me()
    val p = read(call, CommentReplyParams::class.java)
    if (p.content.isNullOrBlank() && p.stickerId == null) throw BackendStub.Status(400, "empty reply")
    val post = commentable(p.postId)
    val parent = commentStore.comments.firstOrNull { it.id == p.commentId && it.postId == post.id }
      ?: throw BackendStub.Status(404, "no comment ${p.commentId}")
    val c = StoredComment(nextId().toString(), post.id, me.id, p.content, p.stickerId, p.type, parent.parentId ?: parent.id,
      p.repliedUserId, Instant.now())
    commentStore.comments += c
    json(mapOf("id" to c.id))
  }
  route("POST", "/api/v1/comments/update_comment") { call ->
    val me = call.me()
    val p = read(call, UpdateCommentRequest::class.java)
    val c = commentStore.comments.firstOrNull { it.id == p.commentId.toString() } ?: throw BackendStub.Status(404, "no comment")
    if (c.authorId != me.id) throw BackendStub.Status(403, "not your comment")
    c.content = p.comment
    json(mapOf("success" to true))
  }
  // The comment's author or the post's author may delete it; its replies go with it.
  route("DELETE", "/api/v1/comments/{}") { call ->
    val me = call.me()
    val c = commentStore.comments.firstOrNull { it.id == call.params[0] } ?: throw BackendStub.Status(404, "no comment")
    if (c.authorId != me.id && post(c.postId).authorId != me.id) throw BackendStub.Status(403, "not yours")
    commentStore.comments.removeIf { it.id == c.id || it.parentId == c.id }
    json(mapOf("id" to c.id))
  }
}
