/* Stand-in backend (see BackendStub): stories – tray, reels, segments, views, likes, media init and publishing. */
package backend.stub

import clientapi.stories.v1.InitMediaUploadRequest
import clientapi.stories.v1.InitMediaUploadResponse
import clientapi.stories.v1.PublishStoryRequest
import clientapi.stories.v1.PublishStoryResponse
import clientapi.stories.v1.RecordViewsRequest
import clientapi.stories.v1.SegmentResponse
import clientapi.stories.v1.SegmentView
import clientapi.stories.v1.SegmentViewCountResponse
import clientapi.stories.v1.StoryAudience
import clientapi.stories.v1.StoryAudienceScope
import clientapi.stories.v1.StoryKind
import clientapi.stories.v1.StoryMedia
import clientapi.stories.v1.StoryMediaRendition
import clientapi.stories.v1.StoryReelResponse
import clientapi.stories.v1.StoryRingType
import clientapi.stories.v1.StoryStatusResponse
import clientapi.stories.v1.StoryPushControlMode
import clientapi.stories.v1.StoryStatusView
import clientapi.stories.v1.TrayEntryView
import clientapi.stories.v1.TrayResponse
import clientapi.stories.v1.ViewerView
import clientapi.stories.v1.ViewersResponse
import clientapi.stories.v1.ViewerStoryPushState
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okio.ByteString

/** One story segment as published, with who saw and liked it. */
class StoredSegment(val id: String, val authorId: Int, val request: PublishStoryRequest, val mediaId: String?,
  val publishedAt: Instant, val expiresAt: Instant) {
  val views = ConcurrentHashMap<Int, Instant>()
  val likes: MutableSet<Int> = ConcurrentHashMap.newKeySet()
}

class StoryStore {
  /** Media announced by media/init: id → (owner, init request). */
  val media = ConcurrentHashMap<String, Pair<Int, InitMediaUploadRequest>>()
  val segments: MutableList<StoredSegment> = CopyOnWriteArrayList()
}

val BackendStub.stories: StoryStore get() = state(StoryStore::class.java) { StoryStore() }

/** Whether [viewer] may see [segment]: its author, or the audience the author chose. */
internal fun BackendStub.canSee(segment: StoredSegment, viewer: BackendStub.User): Boolean {
  if (segment.authorId == viewer.id) return true
  if (segment.expiresAt.isBefore(Instant.now())) return false
  val audience = segment.request.audience ?: StoryAudience()
  if (viewer.id.toString() in audience.exclude_user_ids) return false
  return when (audience.scope) {
    StoryAudienceScope.STORY_AUDIENCE_SCOPE_PUBLIC -> true
    StoryAudienceScope.STORY_AUDIENCE_SCOPE_SELECTED -> viewer.id.toString() in audience.selected_user_ids
    StoryAudienceScope.STORY_AUDIENCE_SCOPE_CONTACTS -> viewer.id in users.getValue(segment.authorId).following
    StoryAudienceScope.STORY_AUDIENCE_SCOPE_LIST ->
      storyLists.audienceLists[audience.list_id]?.takeIf { it.ownerId == segment.authorId }?.members?.contains(viewer.id) == true
    else -> segment.authorId in viewer.following
  }
}

internal fun BackendStub.segmentView(s: StoredSegment, viewer: BackendStub.User): SegmentView {
  val media = s.mediaId?.let { id ->
    StoryMedia(poster = "", width = 0, height = 0, duration_ms = stories.media[id]?.second?.duration_ms ?: 0,
      renditions = listOf(StoryMediaRendition("original", "$baseUrl/storage/stories/$id")), unknownFields = ByteString.EMPTY)
  }
  return SegmentView(id = s.id, author_id = s.authorId.toString(), kind = s.request.kind, state = "active",
    created_at = s.publishedAt, published_at = s.publishedAt, expires_at = s.expiresAt,
    duration_ms = media?.duration_ms ?: 0, aspect_ratio = 0.0, media = media, text_payload = s.request.text_payload,
    caption = s.request.caption, overlays = s.request.overlays, audience = s.request.audience?.takeIf { s.authorId == viewer.id },
    seen = s.views.containsKey(viewer.id), viewer_can_reply = s.authorId != viewer.id,
    view_count = if (s.authorId == viewer.id) s.views.size.toLong() else 0, post_ref = s.request.post_ref,
    viewer_liked = viewer.id in s.likes, settings = s.request.settings, unknownFields = ByteString.EMPTY)
}

/** With story pushes on, the viewer may mute an author's pushes; with them off, favourite an author to still get them. */
internal fun BackendStub.pushState(authorId: Int, viewer: BackendStub.User): ViewerStoryPushState? {
  if (authorId == viewer.id) return null
  fun listed(name: String) = storyLists.authors[name]?.get(viewer.id).orEmpty().contains(authorId)
  return if (storyLists.pushEnabled[viewer.id] != false) ViewerStoryPushState(StoryPushControlMode.STORY_PUSH_CONTROL_MODE_MUTE, !listed("push-muted-users"))
    else ViewerStoryPushState(StoryPushControlMode.STORY_PUSH_CONTROL_MODE_FAVORITE, listed("push-favorite-users"))
}

internal fun BackendStub.storiesRoutes() {
  fun segment(call: BackendStub.Call, id: String): StoredSegment =
    stories.segments.firstOrNull { it.id == id && canSee(it, call.me()) } ?: throw BackendStub.Status(404, "no segment $id")
  fun ownSegment(call: BackendStub.Call, id: String): StoredSegment =
    segment(call, id).also { if (it.authorId != call.me().id) throw BackendStub.Status(403, "not your story") }
  fun live(author: Int, viewer: BackendStub.User) =
    stories.segments.filter { it.authorId == author && it.expiresAt.isAfter(Instant.now()) && canSee(it, viewer) }

  // Authors with live segments the user may see (their own first), latest publication first.
  route("GET", "/api/v1/stories/tray") { call ->
    val me = call.me()
    val entries = users.values.mapNotNull { author ->
      live(author.id, me).takeIf { it.isNotEmpty() }?.let { segs ->
        TrayEntryView(author = userProto(author, me), latest_published_at_unix_ms = segs.maxOf { it.publishedAt }.toEpochMilli(),
          has_unseen = segs.any { !it.views.containsKey(me.id) }, ring_type = StoryRingType.STORY_RING_TYPE_REGULAR,
          expires_at_unix_ms = segs.maxOf { it.expiresAt }.toEpochMilli())
      }
    }.sortedWith(compareBy<TrayEntryView> { it.author?.is_self != true }.thenByDescending { it.latest_published_at_unix_ms })
    val (items, next) = page(entries, call.query["cursor"], call.query["limit"]?.toIntOrNull() ?: 20) { it.author!!.id }
    proto(TrayResponse(items, next, next.isNotEmpty()))
  }
  fun reel(call: BackendStub.Call, authorId: Int): BackendStub.Reply {
    val me = call.me()
    val author = user(authorId)
    return proto(StoryReelResponse(live(author.id, me).sortedBy { it.publishedAt }.map { segmentView(it, me) },
      userProto(author, me), pushState(author.id, me), ByteString.EMPTY))
  }
  route("GET", "/api/v1/stories/users/{}") { call -> reel(call, call.params[0].toInt()) }
  route("GET", "/api/v1/stories/me") { call -> reel(call, call.me().id) }
  route("GET", "/api/v1/stories/segments/{}") { call ->
    val me = call.me()
    val s = segment(call, call.params[0])
    proto(SegmentResponse(segmentView(s, me), userProto(users.getValue(s.authorId), me), null, ByteString.EMPTY))
  }
  route("GET", "/api/v1/stories/segments/{}/status") { call ->
    val s = ownSegment(call, call.params[0])
    proto(StoryStatusResponse(StoryStatusView(s.id, if (s.expiresAt.isAfter(Instant.now())) "active" else "expired", "",
      s.publishedAt, s.expiresAt, ByteString.EMPTY), ByteString.EMPTY))
  }
  route("GET", "/api/v1/stories/segments/{}/view-count") { call ->
    val s = ownSegment(call, call.params[0])
    proto(SegmentViewCountResponse(s.id, s.views.size.toLong(), ByteString.EMPTY))
  }
  route("GET", "/api/v1/stories/segments/{}/viewers") { call ->
    val me = call.me()
    val s = ownSegment(call, call.params[0])
    val all = s.views.entries.sortedByDescending { it.value }
    val (items, next) = page(all, call.query["cursor"], call.query["limit"]?.toIntOrNull() ?: 20) { it.key.toString() }
    proto(ViewersResponse(items.map { ViewerView(userProto(users.getValue(it.key), me), it.value, it.key in s.likes, 1) },
      next, next.isNotEmpty()))
  }
  route("DELETE", "/api/v1/stories/segments/{}") { call ->
    stories.segments.remove(ownSegment(call, call.params[0]))
    json(mapOf("success" to true))
  }
  route("POST", "/api/v1/stories/views") { call ->
    val me = call.me()
    RecordViewsRequest.ADAPTER.decode(call.body).items.forEach { item ->
      stories.segments.firstOrNull { it.id == item.segment_id && canSee(it, me) }?.views?.putIfAbsent(me.id, Instant.now())
    }
    json(mapOf("success" to true))
  }
  route("PUT", "/api/v1/stories/segments/{}/like") { call ->
    segment(call, call.params[0]).likes += call.me().id
    json(mapOf("success" to true))
  }
  route("DELETE", "/api/v1/stories/segments/{}/like") { call ->
    segment(call, call.params[0]).likes -= call.me().id
    json(mapOf("success" to true))
  }

  // Publishing: announce the media, upload it to the returned address, then publish.
  route("POST", "/api/v1/stories/media/init") { call ->
    val me = call.me()
    val request = InitMediaUploadRequest.ADAPTER.decode(call.body)
    if (request.kind != StoryKind.STORY_KIND_PHOTO && request.kind != StoryKind.STORY_KIND_VIDEO) {
      throw BackendStub.Status(400, "media must be a photo or a video")
    }
    val id = nextId().toString()
    stories.media[id] = me.id to request
    proto(InitMediaUploadResponse(id, openSlot("stories/$id"), Instant.now().plus(Duration.ofHours(1)).toEpochMilli(),
      ByteString.EMPTY))
  }
  route("POST", "/api/v1/stories") { call ->
    val me = call.me()
    val request = PublishStoryRequest.ADAPTER.decode(call.body)
    val mediaId = request.media_id.ifEmpty { null }
    when (request.kind) {
      StoryKind.STORY_KIND_PHOTO, StoryKind.STORY_KIND_VIDEO ->
        if (mediaId == null || stories.media[mediaId]?.first != me.id || storage.files["stories/$mediaId"]?.size() == 0) {
          throw BackendStub.Status(400, "unknown or not uploaded media")
        }
      StoryKind.STORY_KIND_TEXT -> if (request.text_payload == null) throw BackendStub.Status(400, "no text")
      StoryKind.STORY_KIND_REPOST -> post(request.post_ref?.post_id?.toString() ?: throw BackendStub.Status(400, "no post"))
      else -> throw BackendStub.Status(400, "no kind")
    }
    // The same client token publishes once.
    val earlier = stories.segments.firstOrNull { it.authorId == me.id && request.client_token.isNotEmpty() && it.request.client_token == request.client_token }
    val now = Instant.now()
    val s = earlier ?: StoredSegment(nextId().toString(), me.id, request, mediaId, now,
      now.plus(Duration.ofHours((request.ttl_hours.takeIf { it > 0 } ?: 24).toLong()))).also { stories.segments += it }
    proto(PublishStoryResponse(segmentView(s, me), ByteString.EMPTY))
  }
}
