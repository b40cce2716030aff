/*
 * Stand-in backend (see BackendStub): the user's story author lists (muted, push-muted, push-favourite), the
 * stories push setting, audience lists (close friends, custom, deny) and the account extras (story badges).
 */
package backend.stub

import clientapi.accounts.v1.AccountExtras
import clientapi.accounts.v1.GetAccountExtrasRequest
import clientapi.accounts.v1.GetAccountExtrasResponse
import clientapi.common.v1.UserStoryBadge
import clientapi.common.v1.UserStoryRingType
import clientapi.stories.v1.AudienceListResponse
import clientapi.stories.v1.AudienceListView
import clientapi.stories.v1.AudienceListsResponse
import clientapi.stories.v1.CreateAudienceListRequest
import clientapi.stories.v1.MutedStoryUsersResponse
import clientapi.stories.v1.RenameAudienceListRequest
import clientapi.stories.v1.SetAudienceListMembersRequest
import clientapi.stories.v1.StoryPushFavoriteUsersResponse
import clientapi.stories.v1.StoryPushMutedUsersResponse
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okio.ByteString
import org.elvefen.request.models.StoryPushSettingRequest

class StoryLists {
  /** List name ("muted-users", "push-muted-users", "push-favorite-users") → user id → author ids, latest first. */
  val authors = ConcurrentHashMap<String, ConcurrentHashMap<Int, MutableList<Int>>>()
  val pushEnabled = ConcurrentHashMap<Int, Boolean>()
  class AudienceList(val id: String, val ownerId: Int, val kind: String, @Volatile var name: String) {
    @Volatile var members: List<Int> = emptyList()
  }
  val audienceLists = ConcurrentHashMap<String, AudienceList>()
}

val BackendStub.storyLists: StoryLists get() = state(StoryLists::class.java) { StoryLists() }

internal fun BackendStub.storyListRoutes() {
  for (name in listOf("muted-users", "push-muted-users", "push-favorite-users")) {
    val lists = storyLists.authors.getOrPut(name) { ConcurrentHashMap() }
    route("PUT", "/api/v1/stories/$name/{}") { call ->
      val mine = lists.getOrPut(call.me().id) { CopyOnWriteArrayList() }
      val id = user(call.params[0].toIntOrNull() ?: throw BackendStub.Status(400, "bad author id")).id
      if (id == call.me().id) throw BackendStub.Status(400, "that's you")
      synchronized(mine) { mine.remove(id); mine.add(0, id) }
      json(mapOf("changed" to true))
    }
    route("DELETE", "/api/v1/stories/$name/{}") { call ->
      json(mapOf("changed" to (lists[call.me().id]?.remove(call.params[0].toIntOrNull()) == true)))
    }
    route("GET", "/api/v1/stories/$name") { call ->
      val me = call.me()
      val all = lists[me.id].orEmpty().mapNotNull { users[it] }
      val (items, next) = page(all, call.query["cursor"], call.query["limit"]?.toIntOrNull() ?: 20) { it.id.toString() }
      val found = items.map { userProto(it, me) }
      proto(when (name) {
        "muted-users" -> MutedStoryUsersResponse(found, next, next.isNotEmpty())
        "push-muted-users" -> StoryPushMutedUsersResponse(found, next, next.isNotEmpty(), ByteString.EMPTY)
        else -> StoryPushFavoriteUsersResponse(found, next, next.isNotEmpty(), ByteString.EMPTY)
      })
    }
  }
  route("PUT", "/api/v1/profile_settings/notification") { call ->
    storyLists.pushEnabled[call.me().id] = read(call, StoryPushSettingRequest::class.java).settings.storiesPush == 1
    json(mapOf("success" to true))
  }

  // Audience lists, the owner's only.
  fun view(l: StoryLists.AudienceList, me: BackendStub.User) =
    AudienceListView(l.id, l.kind, l.name, l.members.size, l.members.mapNotNull { users[it] }.map { userProto(it, me) }, ByteString.EMPTY)
  fun own(call: BackendStub.Call) = storyLists.audienceLists[call.params[0]]?.takeIf { it.ownerId == call.me().id }
    ?: throw BackendStub.Status(404, "no list ${call.params[0]}")
  fun members(ids: List<String>) = ids.map { user(it.toIntOrNull() ?: throw BackendStub.Status(400, "bad member id $it")).id }.distinct()
  route("GET", "/api/v1/stories/audience-lists") { call ->
    val me = call.me()
    proto(AudienceListsResponse(storyLists.audienceLists.values.filter { it.ownerId == me.id }.sortedBy { it.id.toInt() }.map { view(it, me) }))
  }
  route("POST", "/api/v1/stories/audience-lists") { call ->
    val me = call.me()
    val r = CreateAudienceListRequest.ADAPTER.decode(call.body)
    if (r.kind !in listOf("close_friends", "custom", "deny")) throw BackendStub.Status(400, "unknown kind ${r.kind}")
    if (r.kind != "custom" && storyLists.audienceLists.values.any { it.ownerId == me.id && it.kind == r.kind }) {
      throw BackendStub.Status(409, "there is a ${r.kind} list already")
    }
    val l = StoryLists.AudienceList(nextId().toString(), me.id, r.kind, r.name).apply { members = members(r.member_ids) }
    storyLists.audienceLists[l.id] = l
    proto(AudienceListResponse(view(l, me), ByteString.EMPTY))
  }
  route("GET", "/api/v1/stories/audience-lists/{}") { call -> proto(AudienceListResponse(view(own(call), call.me()), ByteString.EMPTY)) }
  route("PATCH", "/api/v1/stories/audience-lists/{}") { call ->
    val l = own(call).apply { name = RenameAudienceListRequest.ADAPTER.decode(call.body).name }
    proto(AudienceListResponse(view(l, call.me()), ByteString.EMPTY))
  }
  route("PUT", "/api/v1/stories/audience-lists/{}/members") { call ->
    val l = own(call).apply { members = members(SetAudienceListMembersRequest.ADAPTER.decode(call.body).member_ids) }
    proto(AudienceListResponse(view(l, call.me()), ByteString.EMPTY))
  }
  route("DELETE", "/api/v1/stories/audience-lists/{}") { call ->
    storyLists.audienceLists.remove(own(call).id)
    json(mapOf("success" to true))
  }

  // Story badges of the accounts asked for by uuid: whether they have live stories this user may see.
  route("POST", "/api/v2/accounts/extras") { call ->
    val me = call.me()
    val r = GetAccountExtrasRequest.ADAPTER.decode(call.body)
    val found = r.uuids.mapNotNull { uuid -> users.values.firstOrNull { it.uuid == uuid } }.associate { u ->
      val live = stories.segments.filter { it.authorId == u.id && it.expiresAt.isAfter(Instant.now()) && canSee(it, me) }
      u.uuid to AccountExtras(UserStoryBadge(live.isNotEmpty(), live.any { !it.views.containsKey(me.id) },
        if (live.isEmpty()) UserStoryRingType.USER_STORY_RING_TYPE_UNSPECIFIED else UserStoryRingType.USER_STORY_RING_TYPE_REGULAR,
        live.maxOfOrNull { it.expiresAt.toEpochMilli() } ?: 0, live.maxOfOrNull { it.publishedAt.toEpochMilli() } ?: 0,
        ByteString.EMPTY), u.id.toString(), ByteString.EMPTY)
    }
    proto(GetAccountExtrasResponse(found, ByteString.EMPTY))
  }
}
