/*
 * Stand-in backend (see BackendStub): the home tab's counts of unread reactions, comments and follows, and the
 * system notifications (gifts sent and received, memberships bought, campaigns approved and promoted), both
 * computed from the other areas' state; what each user has seen or read is kept here.
 */
package backend.stub

import clientapi.gifts.v1.SenderVisibility
import clientapi.payments.v1.PaymentResultCode
import clientapi.subscriptions.v1.SubscriptionType
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import org.elvefen.request.models.ReadSystemNotifications

/** What each user had seen when they last cleared their counts, and the system notifications they have read. */
class NotificationMarks {
  val seen = ConcurrentHashMap<Int, MutableSet<String>>()
  val read = ConcurrentHashMap<Int, MutableSet<String>>()
}

val BackendStub.notificationMarks: NotificationMarks get() = state(NotificationMarks::class.java) { NotificationMarks() }

private class SystemNote(val id: String, val type: String, val at: Instant, val text: String, val user: BackendStub.User? = null,
  val months: Int? = null, val message: String? = null)

/** The reactions and comments others left on [me]'s posts and the follows [me] got, as (kind, key). */
private fun BackendStub.socialEvents(me: BackendStub.User): List<Pair<String, String>> {
  val mine = posts.filter { it.authorId == me.id }.map { it.id }.toSet()
  return mine.flatMap { p -> postActions.reactions[p].orEmpty().keys.filter { it != me.id }.map { "reaction" to "r:$p:$it" } } +
    commentStore.comments.filter { it.postId in mine && it.authorId != me.id }.map { "comment" to "c:${it.id}" } +
    users.values.filter { me.id in it.following }.map { "follow" to "f:${it.id}" }
}

/** [me]'s system notifications, newest first. */
private fun BackendStub.systemNotes(me: BackendStub.User): List<SystemNote> {
  val gifts = gifts.intents.filter { it.paidAt != null }.flatMap { i ->
    val receiver = users[i.request.receiver_user_id.toInt()]
    val sender = users[i.senderId]?.takeIf { i.request.sender_visibility != SenderVisibility.SENDER_VISIBILITY_ANONYMOUS }
    listOfNotNull(
      SystemNote("gift-sent-${i.id}", "SEND_GIFT_SUBSCRIPTION_PREMIUM", i.paidAt!!, "You gave ${receiver?.name} ${i.product.title}",
        receiver, i.product.months).takeIf { i.senderId == me.id },
      SystemNote("gift-${i.id}", "RECEIVER_GIFT_SUBSCRIPTION_PREMIUM", i.paidAt!!, "${sender?.name ?: "Someone"} gave you ${i.product.title}",
        sender, i.product.months, i.request.congratulation_message).takeIf { receiver?.id == me.id },
    )
  }
  val bought = payments.payments.filter {
    it.userId == me.id && it.result == PaymentResultCode.PAYMENT_RESULT_CODE_PAID &&
      it.product.type in setOf(SubscriptionType.SUBSCRIPTION_TYPE_PREMIUM, SubscriptionType.SUBSCRIPTION_TYPE_BUSINESS)
  }.map { SystemNote("paid-${it.transactionId}", it.product.type.name.replace("_TYPE", ""), it.createdAt, "${it.product.title} is active",
    months = it.product.months) }
  // Moderation approves a campaign (status 3); status 6 is being promoted.
  val campaigns = targeting.campaigns.filter { it.first == me.id }.flatMap { (_, c) ->
    val at = runCatching { Instant.parse(c.createdAt) }.getOrDefault(Instant.EPOCH)
    listOfNotNull(SystemNote("approved-${c.id}", "CAMPAIGN_APPROVED", at, "Your campaign was approved").takeIf { c.status in 3..6 },
      SystemNote("promoted-${c.id}", "CAMPAIGN_ACTIVATED", at, "Your campaign is being promoted").takeIf { c.status == 6 })
  }
  return (gifts + bought + campaigns).sortedByDescending { it.at }
}

internal fun BackendStub.notificationsRoutes() {
  // Unread reactions, comments and follows since the user last cleared them (the counts are strings).
  route("GET", "/api/v1/notifications/count") { call ->
    val me = call.me()
    val seen = notificationMarks.seen[me.id].orEmpty()
    val unread = socialEvents(me).filter { it.second !in seen }.groupingBy { it.first }.eachCount()
    json(mapOf("notifications" to listOf("follow", "reaction", "comment").associateWith { (unread[it] ?: 0).toString() }))
  }
  route("DELETE", "/api/v1/notifications/count") { call ->
    val me = call.me()
    notificationMarks.seen.getOrPut(me.id) { ConcurrentHashMap.newKeySet() } += socialEvents(me).map { it.second }
    json(mapOf("success" to true))
  }
  fun unread(me: BackendStub.User) = systemNotes(me).filter { it.id !in notificationMarks.read[me.id].orEmpty() }
  route("GET", "/api/v1/notifications/system/indicator") { call -> json(mapOf("unread" to unread(call.me()).size)) }
  // Newest first, paged by the last id shown; the cursor is null on the last page.
  route("GET", "/api/v1/notifications/system") { call ->
    val me = call.me()
    val read = notificationMarks.read[me.id].orEmpty()
    val (items, next) = page(systemNotes(me), call.query["cursor"], 20) { it.id }
    json(mapOf("cursor" to next.ifEmpty { null }, "notifications" to items.map { n ->
      mapOf("userId" to me.id, "notificationId" to n.id, "notificationType" to n.type, "notificationText" to n.text,
        "created_at" to micros(n.at), "period" to n.months?.toString(), "congratulationMessage" to n.message, "isRead" to (n.id in read),
        "user" to n.user?.let { mapOf("ID" to it.id, "username" to it.username, "profileName" to it.name, "avatar" to it.avatar) })
    }))
  }
  route("POST", "/api/v1/notifications/system/set_to_read") { call ->
    val me = call.me()
    val ids = read(call, ReadSystemNotifications::class.java).notifications.toSet()
    notificationMarks.read.getOrPut(me.id) { ConcurrentHashMap.newKeySet() } += systemNotes(me).map { it.id }.filter { it in ids }
    json(mapOf("success" to true))
  }
}
