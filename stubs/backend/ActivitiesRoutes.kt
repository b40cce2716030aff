/* Stand-in backend (see BackendStub): what others did to a user's posts and profile (activities and guests). */
package backend.stub

import clientapi.activities.v1.Activity
import clientapi.activities.v1.ActivityType
import clientapi.activities.v1.GetActivityResponse
import clientapi.activities.v1.ListActivitiesResponse
import clientapi.activities.v1.TargetType
import clientapi.activities.v1.UnlockPrice
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okio.ByteString
import org.elvefen.request.models.ActivityCreateRequest

/** Each recorded action, newest last; `type` is the app's name for it ("downloads", "guests" ...). */
class Activities {
  class Entry(val id: String, val actorId: Int, val ownerId: Int, val type: String, val targetType: String, val targetId: String, val at: Instant)
  val entries: MutableList<Entry> = CopyOnWriteArrayList()
  /** Entries that their owner paid to see one by one (Premium shows them all). */
  val unlocked: MutableSet<String> = ConcurrentHashMap.newKeySet()
  /** Entries that a list has shown their owner; the others are new. */
  val shown: MutableSet<String> = ConcurrentHashMap.newKeySet()
}

/** The price of seeing one guest or activity (see the unlock payments in PaymentsRoutes). */
internal val unlockProduct = Product("single_unlock", clientapi.subscriptions.v1.SubscriptionType.SUBSCRIPTION_TYPE_UNSPECIFIED, 0, 500, "TMT",
  "One guest or activity")
private val unlockPriceText = "%.2f %s".format(unlockProduct.priceMinor / 100.0, unlockProduct.currency)

val BackendStub.activities: Activities get() = state(Activities::class.java) { Activities() }

/** Records that [viewer] opened [user]'s profile (one guest entry per viewer, the latest visit). */
internal fun BackendStub.recordGuest(viewer: BackendStub.User, user: BackendStub.User) {
  if (viewer.id == user.id) return
  activities.entries.removeIf { it.type == "guests" && it.actorId == viewer.id && it.ownerId == user.id }
  activities.entries += Activities.Entry(nextId().toString(), viewer.id, user.id, "guests", "profile", user.id.toString(), Instant.now())
}

private val protoTypes = mapOf("shares" to ActivityType.ACTIVITY_TYPE_SHARE, "downloads" to ActivityType.ACTIVITY_TYPE_DOWNLOAD,
  "favorites" to ActivityType.ACTIVITY_TYPE_FAVORITE, "screenshots" to ActivityType.ACTIVITY_TYPE_SCREENSHOT,
  "unfollowers" to ActivityType.ACTIVITY_TYPE_UNFOLLOWER, "guests" to ActivityType.ACTIVITY_TYPE_GUEST,
  "chatProfileGuests" to ActivityType.ACTIVITY_TYPE_CHAT_PROFILE_GUEST)

private fun BackendStub.isUnlocked(me: BackendStub.User, e: Activities.Entry) = e.id in activities.unlocked || "PREMIUM" in membershipsOf(me)

private fun BackendStub.activityProto(e: Activities.Entry, me: BackendStub.User) = Activity(id = e.id, actor = userProto(user(e.actorId), me),
  type = protoTypes[e.type] ?: ActivityType.ACTIVITY_TYPE_UNSPECIFIED,
  target_type = if (e.targetType == "post") TargetType.TARGET_TYPE_POST else TargetType.TARGET_TYPE_PROFILE,
  target_id = e.targetId, created_at = e.at, unlock_price = UnlockPrice(unlockProduct.priceMinor / 100.0, unlockPriceText),
  is_unlocked = isUnlocked(me, e))

private fun BackendStub.guestJson(e: Activities.Entry, me: BackendStub.User) = mapOf("id" to e.id, "uuid" to user(e.actorId).uuid,
  "user" to profileData(user(e.actorId), me), "activityType" to "guests", "targetType" to "profile", "targetId" to e.targetId,
  "viewedAt" to micros(e.at), "createdAt" to micros(e.at), "isUnlocked" to isUnlocked(me, e),
  "unlockPrice" to mapOf("amount" to unlockProduct.priceMinor / 100f, "priceText" to unlockPriceText))

internal fun BackendStub.activitiesRoutes() {
  route("POST", "/api/v1/activities/create") { call ->
    val me = call.me()
    val request = read(call, ActivityCreateRequest::class.java)
    val target = request.targetId?.toString() ?: request.targetUuid ?: throw BackendStub.Status(400, "no target")
    val owner = when (request.targetType) {
      "post" -> post(target).authorId
      else -> (users[target.toIntOrNull()] ?: users.values.firstOrNull { it.uuid == target } ?: throw BackendStub.Status(404, "no user")).id
    }
    if (owner != me.id) {
      activities.entries += Activities.Entry(nextId().toString(), me.id, owner, request.type, request.targetType, target, Instant.now())
      push(user(owner), me, "${request.type} your ${request.targetType}", if (request.targetType == "post") "/posts?id=$target" else "/users?id=${me.id}")
    }
    json(mapOf("success" to true))
  }
  fun mine(me: BackendStub.User, type: String?) =
    activities.entries.filter { it.ownerId == me.id && (type == null || it.type == type) }.reversed()
  // Newest first, of one type or all, paged by entry id.
  route("GET", "/api/v2/activities") { call ->
    val me = call.me()
    val (items, next) = page(mine(me, call.query["type"]), call.query["cursor"], call.query["limit"]?.toIntOrNull() ?: 20) { it.id }
    activities.shown += items.map { it.id }
    proto(ListActivitiesResponse(next_cursor = next, has_more = next.isNotEmpty(), activities = items.map { activityProto(it, me) }))
  }
  route("GET", "/api/v2/activities/items/{}") { call ->
    val me = call.me()
    val e = mine(me, null).firstOrNull { it.id == call.params[0] } ?: throw BackendStub.Status(404, "no such activity")
    proto(GetActivityResponse(activityProto(e, me)))
  }
  // How many new ones of each kind ("downloads" → 2 ...).
  route("GET", "/api/v1/activities/count") { call ->
    json(mapOf("counts" to mine(call.me(), null).filter { it.id !in activities.shown }.groupingBy { it.type }.eachCount()))
  }
  // Who opened my profile, latest first.
  route("GET", "/api/v1/profile/guests") { call ->
    val me = call.me()
    val (items, next) = page(mine(me, "guests"), call.query["cursor"], call.query["limit"]?.toIntOrNull() ?: 20) { it.id }
    activities.shown += items.map { it.id }
    json(mapOf("guests" to items.map { guestJson(it, me) }, "pagination" to next.takeIf { it.isNotEmpty() }?.let { mapOf("cursor" to it) }))
  }
  // One guest of mine, by the visitor's user id.
  route("GET", "/api/v1/profile/guests/{}") { call ->
    val me = call.me()
    val e = mine(me, "guests").firstOrNull { it.actorId.toString() == call.params[0] } ?: throw BackendStub.Status(404, "no such guest")
    json(mapOf("guest" to guestJson(e, me)))
  }
  // The social notifications: what others did to my posts and profile, newest first, paged by the last id shown.
  route("GET", "/api/v1/notifications") { call ->
    val me = call.me()
    val all = mine(me, null)
    val from = call.query["cursor"]?.let { c -> all.indexOfFirst { it.id == c } + 1 } ?: 0
    json(mapOf("notifications" to all.drop(from).take(20).map { e ->
      val actor = user(e.actorId)
      mapOf("userId" to me.id, "id" to e.id.toLong(), "type" to "ACTIVITIES", "activityType" to e.type, "targetType" to e.targetType,
        "isShadow" to false, "user" to mapOf("ID" to actor.id, "username" to actor.username, "profileName" to actor.name),
        "created_at" to micros(e.at))
    }))
  }
}
