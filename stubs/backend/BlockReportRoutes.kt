/* Stand-in backend (see BackendStub): blocking users, and reports on users, posts and comments. */
package backend.stub

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.elvefen.report.models.Complaint
import org.elvefen.report.models.ComplaintCategory
import org.elvefen.report.models.ComplaintRequest
import org.elvefen.request.models.BlockUserRequest
import org.elvefen.request.models.ReportUserRequest
import org.elvefen.request.models.UnblockUserRequest

/** Whom each user blocked, and the reports received (what, by whom, why). */
class Blocks {
  val byUser = ConcurrentHashMap<Int, MutableSet<Int>>()
  class Report(val by: Int, val kind: String, val targetId: String, val categoryId: Int?, val comment: String?)
  val reports: MutableList<Report> = CopyOnWriteArrayList()
  /** Report reasons: the chat-report list, and the complaint categories (with their sub-reasons). */
  val reasons = listOf(1 to "Spam", 2 to "Fraud", 3 to "Abuse", 4 to "Other")
  val complaints = listOf(ComplaintCategory(1, "Unwanted content", listOf(Complaint(11, "Spam", "Ads or repeated content"),
    Complaint(12, "Nudity", "Sexual content"))), ComplaintCategory(2, "Harm", listOf(Complaint(21, "Violence", "Threats or violence"),
    Complaint(22, "Harassment", "Bullying or hate"))))
  /** Whether either of [a] and [b] blocked the other. */
  fun between(a: Int, b: Int) = b in byUser[a].orEmpty() || a in byUser[b].orEmpty()
}

val BackendStub.blocks: Blocks get() = state(Blocks::class.java) { Blocks() }

internal fun BackendStub.blockReportRoutes() {
  fun target(userId: Int?, uuid: String?) =
    users.values.firstOrNull { it.id == userId || (uuid != null && it.uuid == uuid) } ?: throw BackendStub.Status(404, "no such user")
  // Blocking ends the follows both ways.
  fun block(me: BackendStub.User, other: BackendStub.User) {
    if (other.id == me.id) throw BackendStub.Status(400, "cannot block yourself")
    blocks.byUser.getOrPut(me.id) { ConcurrentHashMap.newKeySet() } += other.id
    me.following -= other.id
    other.following -= me.id
  }
  route("POST", "/api/v1/profile/block") { call ->
    val me = call.me()
    val body = read(call, BlockUserRequest::class.java)
    val other = target(body.userId, body.uuid)
    block(me, other)
    body.blockUser?.let { blocks.reports += Blocks.Report(me.id, "user", other.id.toString(), it.categoryId, it.extraComment) }
    json(mapOf("success" to true))
  }
  route("POST", "/api/v1/profile/unblock") { call ->
    val me = call.me()
    val body = read(call, UnblockUserRequest::class.java)
    blocks.byUser[me.id]?.remove(target(body.userId, body.uuid).id)
    json(mapOf("success" to true))
  }
  // The users I blocked, by user id; the cursor is the last id given, 0 on the last page.
  route("GET", "/api/v1/profile/get-user-blocks") { call ->
    val me = call.me()
    val from = call.query["cursor"]?.toIntOrNull() ?: 0
    val all = blocks.byUser[me.id].orEmpty().filter { it > from }.sorted().mapNotNull { users[it] }
    val items = all.take(call.query["limit"]?.toIntOrNull() ?: 10)
    json(mapOf("users" to items.map { profileData(it, me) }, "cursor" to if (all.size > items.size) items.last().id else 0))
  }
  route("GET", "/api/v1/profile/get-uuid-by-id") { call ->
    call.me()
    json(mapOf("uuid" to user(call.query["userId"]?.toIntOrNull() ?: throw BackendStub.Status(400, "no userId")).uuid))
  }

  route("GET", "/api/v1/report/get-report-categories") { call ->
    call.me()
    json(mapOf("categories" to blocks.reasons.map { mapOf("id" to it.first, "name" to it.second) }))
  }
  route("POST", "/api/v1/report/report") { call ->
    val me = call.me()
    val body = read(call, ReportUserRequest::class.java)
    val other = target(body.userId, body.uuid)
    if (blocks.reasons.none { it.first == body.categoryId }) throw BackendStub.Status(400, "unknown reason")
    blocks.reports += Blocks.Report(me.id, "user", other.id.toString(), body.categoryId, body.extraComment)
    if (body.blockUser) block(me, other)
    json(mapOf("success" to true))
  }
  route("GET", "/api/v1/report/categories/all") { call ->
    call.me()
    json(blocks.complaints)
  }
  fun complaint(kind: String, target: (ComplaintRequest) -> String) = route("POST", "/api/v1/report/$kind") { call ->
    val me = call.me()
    val body = read(call, ComplaintRequest::class.java)
    if (blocks.complaints.none { c -> c.subs.any { it.id == body.complaintId } }) throw BackendStub.Status(400, "unknown reason")
    blocks.reports += Blocks.Report(me.id, kind, target(body), body.complaintId, body.extraComment)
    json(mapOf("token" to null))
  }
  complaint("user") { user(it.userId ?: throw BackendStub.Status(400, "no user_id")).id.toString() }
  complaint("post") { post(it.postId?.toString() ?: throw BackendStub.Status(400, "no post_id")).id }
  complaint("comment") { b ->
    commentStore.comments.firstOrNull { it.id == b.commentId?.toString() }?.id ?: throw BackendStub.Status(404, "no comment")
  }
}
