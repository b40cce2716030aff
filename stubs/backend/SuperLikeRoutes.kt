/*
 * Stand-in backend (see BackendStub): Super Likes (packs, balance, spending on a post, top supporters, converting
 * earned ones, transaction history) and the user levels that sending and receiving them earn. A balance grows by
 * what a test credits to [SuperLikeStore.spendable], by a pack bought through the payments (PaymentsRoutes) and by
 * converting earned Super Likes.
 */
package backend.stub

import clientapi.levels.v1.GetMyLevel
import clientapi.levels.v1.GetUserLevel
import clientapi.levels.v1.LevelInfo
import clientapi.levels.v1.UserLevel
import clientapi.levels.v1.XpRules
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okio.ByteString
import org.elvefen.request.models.SuperLikeBalance
import org.elvefen.request.models.SuperLikeConvertRequest
import org.elvefen.request.models.SuperLikePackages
import org.elvefen.request.models.SuperLikeSendRequest
import org.elvefen.request.models.SuperLikeTransactionDto
import org.elvefen.request.models.SuperLikeTransactionPeerDto

class SuperLikeStore {
  val packs = listOf(SuperLikePackages("1", "sl-5", 5, 5, "TMT"), SuperLikePackages("2", "sl-20", 20, 18, "TMT"))
  val spendable = ConcurrentHashMap<Int, Int>()
  val earned = ConcurrentHashMap<Int, Int>()
  class Tx(val id: Long, val userId: Int, val kind: String, val direction: String, val amount: Int, val peerId: Int?, val postId: Long?,
    val at: Instant = Instant.now())
  val transactions: MutableList<Tx> = CopyOnWriteArrayList()
  /** History entries their user deleted (the Super Likes stay counted). */
  val hidden: MutableSet<Long> = ConcurrentHashMap.newKeySet()
  /** Levels by the XP they start at; XP is one a Super Like sent or received. */
  val levelStarts = listOf(0, 10, 50, 200, 1000)

  companion object {
    const val MIN_CONVERT = 10
    const val STEP = 10
    const val RATIO_PERCENT = 50
  }
}

val BackendStub.superLikes: SuperLikeStore get() = state(SuperLikeStore::class.java) { SuperLikeStore() }

/** The level of user [u], by the XP their Super Likes sent and received earned. */
internal fun BackendStub.userLevel(u: Int): UserLevel {
  val s = superLikes
  val sent = s.transactions.filter { it.userId == u && it.kind == "spend" }.sumOf { it.amount }
  val received = s.transactions.filter { it.userId == u && it.kind == "receive" }.sumOf { it.amount }
  val xp = sent + received
  return UserLevel(s.levelStarts.count { xp >= it }, xp, sent, received, sent, 0, s.levelStarts.size, 0, ByteString.EMPTY)
}

internal fun BackendStub.superLikeRoutes() {
  val s = superLikes
  fun balance(u: BackendStub.User) = SuperLikeBalance(s.spendable[u.id] ?: 0, s.earned[u.id] ?: 0, SuperLikeStore.MIN_CONVERT,
    SuperLikeStore.STEP, SuperLikeStore.RATIO_PERCENT / 100f)
  fun packs(u: BackendStub.User, postId: Long?) = json(mapOf("packs" to s.packs, "balance" to balance(u),
    "super_likers_count" to postId?.let { id -> s.transactions.filter { it.kind == "spend" && it.postId == id }.map { it.userId }.toSet().size }))
  fun level(u: Int) = userLevel(u)
  fun catalog() = s.levelStarts.mapIndexed { i, min -> LevelInfo(i + 1, min, "Level ${i + 1}", "", null, ByteString.EMPTY) }

  route("GET", "/api/v1/super-likes/packs/") { call -> packs(call.me(), null) }
  route("GET", "/api/v1/super-likes/posts/{}/packs") { call -> post(call.params[0]); packs(call.me(), call.params[0].toLong()) }
  route("GET", "/api/v1/super-likes/balance") { call -> json(mapOf("balance" to balance(call.me()))) }
  route("GET", "/api/v1/super-likes/posts/{}/top") { call ->
    call.me()
    val given = s.transactions.filter { it.kind == "spend" && it.postId == call.params[0].toLong() }.groupBy { it.userId }
    json(mapOf("likers" to given.map { (id, txs) ->
      val u = user(id)
      mapOf("user" to mapOf("id" to u.id, "profileName" to u.name, "username" to u.username), "amount" to txs.sumOf { it.amount },
        "liked_at" to micros(txs.last().at))
    }.sortedByDescending { it["amount"] as Int }))
  }
  route("POST", "/api/v1/super-likes/spend") { call ->
    val me = call.me()
    val req = read(call, SuperLikeSendRequest::class.java)
    val post = post(req.postId.toString())
    synchronized(s) {
      if (req.amount <= 0 || (s.spendable[me.id] ?: 0) < req.amount) throw BackendStub.Status(402, "insufficient balance")
      s.spendable[me.id] = s.spendable.getValue(me.id) - req.amount
      s.earned.merge(post.authorId, req.amount, Int::plus)
      s.transactions += SuperLikeStore.Tx(nextId().toLong(), me.id, "spend", "out", req.amount, post.authorId, req.postId)
      s.transactions += SuperLikeStore.Tx(nextId().toLong(), post.authorId, "receive", "in", req.amount, me.id, req.postId)
    }
    if (req.follow) me.following += post.authorId
    // The Super Like stands on the post as a comment, which the sender may then fill in (update_comment).
    val comment = StoredComment(nextId().toString(), post.id, me.id, null, null, 0, null, null, Instant.now()).takeIf { post.allowComment }
    comment?.let { commentStore.comments += it }
    json(mapOf("comment_id" to (comment?.id?.toLong() ?: 0), "new_count" to s.transactions.filter { it.kind == "spend" && it.postId == req.postId }.sumOf { it.amount },
      "remaining_balance" to s.spendable.getValue(me.id)))
  }
  route("POST", "/api/v1/super-likes/convert") { call ->
    val me = call.me()
    val amount = read(call, SuperLikeConvertRequest::class.java).amount
    synchronized(s) {
      val earned = s.earned[me.id] ?: 0
      if (amount < SuperLikeStore.MIN_CONVERT || amount % SuperLikeStore.STEP != 0 || amount > earned) throw BackendStub.Status(400, "amount not convertible")
      val credited = amount * SuperLikeStore.RATIO_PERCENT / 100
      s.earned[me.id] = earned - amount
      s.spendable.merge(me.id, credited, Int::plus)
      s.transactions += SuperLikeStore.Tx(nextId().toLong(), me.id, "convert", "in", credited, null, null)
      json(mapOf("balance" to balance(me), "debited_earned" to amount, "credited_amount" to credited, "burned_amount" to amount - credited,
        "ratio_percent" to SuperLikeStore.RATIO_PERCENT))
    }
  }
  route("GET", "/api/v1/super-likes/transactions") { call ->
    val me = call.me()
    val filter = call.query["filter"].orEmpty()
    val mine = s.transactions.filter { it.userId == me.id && it.id !in s.hidden && (filter == "all" || filter.isEmpty() || it.direction == filter) }.reversed()
    val (items, next) = page(mine, call.query["cursor"], call.query["limit"]?.toIntOrNull() ?: 20) { it.id.toString() }
    json(mapOf("items" to items.map { t ->
      val peer = t.peerId?.let { users[it] }
      SuperLikeTransactionDto(t.id, t.kind, t.direction, t.amount, t.at.toString(),
        peer?.let { SuperLikeTransactionPeerDto(it.id, it.name, it.username) }, t.postId)
    }, "next_cursor" to next))
  }
  route("DELETE", "/api/v1/super-likes/transactions/{}") { call ->
    val me = call.me()
    val tx = s.transactions.firstOrNull { it.userId == me.id && it.id == call.params[0].toLong() && it.id !in s.hidden }
      ?: throw BackendStub.Status(404, "no such transaction")
    s.hidden += tx.id
    json(emptyMap<String, Any>())
  }

  route("GET", "/api/v1/levels/me") { call ->
    proto(GetMyLevel.Response(level(call.me().id), catalog(), null, XpRules(1, 2, ByteString.EMPTY)))
  }
  route("GET", "/api/v1/levels/user/{}") { call ->
    proto(GetUserLevel.Response(level(call.me().id), level(user(call.params[0].toInt()).id), catalog()))
  }
}
