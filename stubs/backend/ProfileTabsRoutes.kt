/* Stand-in backend (see BackendStub): a profile's videos tab and each user's privacy settings (gifts shown or hidden ...). */
package backend.stub

import clientapi.posts.v1.PostListResponse
import clientapi.posts.v1.PostMediaType
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.ConcurrentHashMap
import okio.ByteString

/** Each user's privacy settings by their API names ("gifts_visibility" 1 shown, 0 hidden ...), as last put. */
class PrivacySettings {
  val byUser = ConcurrentHashMap<Int, JsonObject>()
}

val BackendStub.privacy: PrivacySettings get() = state(PrivacySettings::class.java) { PrivacySettings() }

internal fun BackendStub.privacyOf(userId: Int): JsonObject =
  privacy.byUser.getOrPut(userId) { JsonObject().apply { addProperty("gifts_visibility", 1) } }

internal fun BackendStub.profileTabsRoutes() {
  route("GET", "/api/v1/profile_settings/privacy") { call -> json(mapOf("privacy" to privacyOf(call.me().id))) }
  route("GET", "/api/v1/users/profile/privacy-settings/{}") { call ->
    call.me()
    json(mapOf("privacy" to privacyOf(user(call.params[0].toIntOrNull() ?: 0).id)))
  }
  // The settings given replace those of the same name.
  route("PUT", "/api/v1/profile_settings/privacy") { call ->
    val settings = JsonParser.parseString(String(call.body)).asJsonObject.getAsJsonObject("settings") ?: throw BackendStub.Status(400, "no settings")
    val mine = privacyOf(call.me().id)
    synchronized(mine) { settings.entrySet().forEach { (name, value) -> mine.add(name, value) } }
    json(mapOf("success" to true))
  }
  // The author's posts with a video, newest first: by the cursor, or from an anchor towards older or newer ones.
  fun videosOf(call: BackendStub.Call, authorId: Int): BackendStub.Reply {
    val me = call.me()
    val all = posts.filter { p -> p.authorId == authorId && p.medias.any { it.type == PostMediaType.POST_MEDIA_TYPE_VIDEO } }
      .sortedByDescending { it.createdAt }
    val limit = call.query["limit"]?.toIntOrNull() ?: 20
    val from = call.query["cursor"]?.takeIf { it.isNotEmpty() } ?: call.query["anchor_post_id"]
    val (items, next) = if (call.query["direction"] == "newer") {
      val end = all.indexOfFirst { it.id == from }.coerceAtLeast(0)
      all.subList((end - limit).coerceAtLeast(0), end).let { it to if (end > limit) it.first().id else "" }
    } else page(all, from, limit) { it.id }
    return proto(PostListResponse(items.map { toProto(it, me) }, next, next.isNotEmpty(), ByteString.EMPTY))
  }
  route("GET", "/api/v2/me/videos") { call -> videosOf(call, call.me().id) }
  route("GET", "/api/v2/users/{}/videos") { call -> videosOf(call, call.params[0].toInt()) }
}
