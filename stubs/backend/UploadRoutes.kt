/*
 * Stand-in backend (see BackendStub): the storage the app uploads to (TUS: HEAD for the offset, PATCH to append;
 * PUT for avatars), post uploads (initiate, confirm, status; a day's posts are limited by membership) and the
 * profile name and avatar set at sign-up.
 */
package backend.stub

import clientapi.posts.v1.PostMedia
import clientapi.posts.v1.PostMediaRendition
import clientapi.posts.v1.PostMediaType
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okio.ByteString
import org.elvefen.postuploader.models.CoverUploadUrl
import org.elvefen.postuploader.models.MusicUploadUrl
import org.elvefen.postuploader.models.PhotoUploadUrl
import org.elvefen.postuploader.models.PostConfirmRequest
import org.elvefen.postuploader.models.PostInitiateRequest
import org.elvefen.postuploader.models.PostInitiateResponse
import org.elvefen.postuploader.models.UploadTargetResponse
import org.elvefen.postuploader.models.VideoUploadUrl
import org.elvefen.request.models.AvatarResponse
import org.elvefen.request.models.ConfirmAvatar
import org.elvefen.request.models.UploadProfileInfo

/** Upload slots (path → bytes so far); only slots the server handed out take bytes. */
class Storage {
  val files = ConcurrentHashMap<String, ByteArrayOutputStream>()
}

/** A post whose files are being uploaded: slot path → (media type, declared size), null type for a cover or music. */
class PendingPost(val id: String, val authorId: Int, val request: PostInitiateRequest,
  val slots: Map<String, Pair<PostMediaType?, Long?>>)

class Uploads {
  val pending = ConcurrentHashMap<String, PendingPost>()
  val avatars = ConcurrentHashMap<String, Int>()
  /** Posts a user may publish in a day, by the highest membership held. */
  val dailyPostLimit = ConcurrentHashMap(mapOf("STANDARD" to 5, "PREMIUM" to 20, "BUSINESS" to 50))
}

val BackendStub.storage: Storage get() = state(Storage::class.java) { Storage() }
val BackendStub.uploads: Uploads get() = state(Uploads::class.java) { Uploads() }

/** Opens an upload slot and gives its address. */
internal fun BackendStub.openSlot(path: String): String {
  storage.files.putIfAbsent(path, ByteArrayOutputStream())
  return "$tlsUrl/storage/$path"
}

internal fun BackendStub.uploadRoutes() {
  fun slot(call: BackendStub.Call) = "${call.params[0]}/${call.params[1]}".let { it to (storage.files[it] ?: throw BackendStub.Status(404, "no upload $it")) }
  route("HEAD", "/storage/{}/{}") { call ->
    call.exchange.responseHeaders.add("Upload-Offset", slot(call).second.size().toString())
    BackendStub.Reply(200, "application/octet-stream", ByteArray(0))
  }
  // Appends a chunk at the offset the server holds; a chunk for another offset is refused.
  route("PATCH", "/storage/{}/{}") { call ->
    val file = slot(call).second
    synchronized(file) {
      if (call.exchange.requestHeaders.getFirst("Upload-Offset")?.toLongOrNull() != file.size().toLong()) {
        throw BackendStub.Status(409, "offset mismatch")
      }
      file.write(call.body)
      call.exchange.responseHeaders.add("Upload-Offset", file.size().toString())
    }
    BackendStub.Reply(204, "application/octet-stream", ByteArray(0))
  }
  route("PUT", "/storage/{}/{}") { call ->
    val file = slot(call).second
    synchronized(file) { file.reset(); file.write(call.body) }
    BackendStub.Reply(200, "application/octet-stream", ByteArray(0))
  }
  route("GET", "/storage/{}/{}") { call -> BackendStub.Reply(200, "application/octet-stream", slot(call).second.toByteArray()) }

  // A post: announce its files, upload each to its address, then confirm; the post is published once all arrived.
  route("POST", "/api/v2/posts/initiate") { call ->
    val me = call.me()
    val request = read(call, PostInitiateRequest::class.java)
    if (request.photos.isNullOrEmpty() && request.video == null && request.music == null) throw BackendStub.Status(400, "no media")
    // Past the day's limit: 429 with the limit as the cause.
    val limit = uploads.dailyPostLimit.getValue(listOf("BUSINESS", "PREMIUM").firstOrNull { it in membershipsOf(me) } ?: "STANDARD")
    if (posts.count { it.authorId == me.id && it.createdAt.isAfter(Instant.now().minusSeconds(86400)) } >= limit) {
      return@route json(mapOf("code" to 429, "message" to "post limit reached", "cause" to limit.toString()), 429)
    }
    val id = nextId().toString()
    val slots = LinkedHashMap<String, Pair<PostMediaType?, Long?>>()
    val photos = request.photos?.map { PhotoUploadUrl(it.id, openSlot("posts/$id-${it.id}").also { u -> slots["posts/$id-${it.id}"] = PostMediaType.POST_MEDIA_TYPE_IMAGE to it.sizeByte }) }
    val video = request.video?.let {
      slots["posts/$id-video"] = PostMediaType.POST_MEDIA_TYPE_VIDEO to it.sizeByte
      slots["posts/$id-cover"] = null to it.cover.sizeByte
      VideoUploadUrl(openSlot("posts/$id-video"), CoverUploadUrl(openSlot("posts/$id-cover")))
    }
    val music = request.music?.let { slots["posts/$id-music"] = null to it.metadata?.sizeByte?.toLongOrNull(); MusicUploadUrl("$id-music", openSlot("posts/$id-music")) }
    uploads.pending[id] = PendingPost(id, me.id, request, slots)
    json(PostInitiateResponse(id.toLong(), UploadTargetResponse(photos, video, music)))
  }
  route("POST", "/api/v2/posts/confirm_upload") { call ->
    val me = call.me()
    val p = uploads.pending[read(call, PostConfirmRequest::class.java).postId.toString()]?.takeIf { it.authorId == me.id }
      ?: throw BackendStub.Status(404, "no such upload")
    val missing = p.slots.filter { (path, v) -> storage.files.getValue(path).size().let { it == 0 || (v.second != null && it.toLong() != v.second) } }
    if (missing.isNotEmpty()) return@route json(mapOf("success" to false, "status" to "uploading", "message" to "files missing: ${missing.keys}"))
    uploads.pending.remove(p.id)
    val medias = p.slots.entries.filter { it.value.first != null }.mapIndexed { i, (path, v) ->
      val url = "$baseUrl/storage/$path"
      PostMedia(v.first!!, i, p.request.video?.width ?: 0, p.request.video?.height ?: 0,
        p.request.video?.aspectRatio ?: p.request.photos?.getOrNull(i)?.aspectRatio.orEmpty(),
        if (v.first == PostMediaType.POST_MEDIA_TYPE_VIDEO) "$baseUrl/storage/posts/${p.id}-cover" else url,
        listOf(PostMediaRendition(if (v.first == PostMediaType.POST_MEDIA_TYPE_VIDEO) "main" else "large", url)), ByteString.EMPTY)
    }
    posts += StoredPost(p.id, me.id, p.request.description.orEmpty(), Instant.now()).apply {
      allowComment = p.request.settings.commentAvailable
      allowDownload = p.request.settings.allowDownload
      this.medias += medias
    }
    json(mapOf("success" to true, "status" to "published", "message" to ""))
  }
  // 2: still uploading (the app keeps polling); 1: published.
  route("GET", "/api/v1/posts/{}/status") { call ->
    val me = call.me()
    val id = call.params[0]
    when {
      uploads.pending[id]?.authorId == me.id -> json(mapOf("status" to 2))
      posts.any { it.id == id && it.authorId == me.id } -> json(mapOf("status" to 1))
      else -> throw BackendStub.Status(404, "no post $id")
    }
  }

  // The profile name, and an avatar slot when the request announces one; the avatar is set on confirm.
  route("POST", "/api/v1/auth/user-info") { call ->
    val me = call.me()
    val body = read(call, UploadProfileInfo::class.java)
    me.name = body.profileName
    val avatar = body.avatar?.let {
      val id = UUID.randomUUID().toString()
      uploads.avatars[id] = me.id
      AvatarResponse(id, openSlot("avatars/$id"), null, it.fileSize?.toLong())
    }
    json(mapOf("message" to "ok", "avatar" to avatar))
  }
  route("POST", "/api/v1/profile/avatar/upload/confirm") { call ->
    val me = call.me()
    val id = read(call, ConfirmAvatar::class.java).uploadId
    if (uploads.avatars[id] != me.id || storage.files["avatars/$id"]?.size() == 0) throw BackendStub.Status(404, "no uploaded avatar")
    me.avatar = "$baseUrl/storage/avatars/$id"
    json(mapOf("status" to "done", "upload_id" to id, "estimated_time_seconds" to 0))
  }
  route("GET", "/api/v1/profile/avatar/delete") { call ->
    call.me().avatar = null
    json(mapOf("success" to true))
  }
}
