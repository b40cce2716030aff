/*
 * Implements the stories repository on top of a remote client API. Most load methods call the API,
 * decode the protobuf body into a ClientApiResult, and turn Success data into domain models. They
 * turn an Error into a thrown exception instead. Mutating calls such as like, mute, push settings
 * and recording views go through apiCall, which reports the outcome as a Boolean and swallows
 * every failure except cancellation. resolveAccess also has a local side effect: when the server
 * reports a segment as gone or not found, it schedules a database update that marks interactions
 * on that segment as deleted. The only state the class holds is the injected api.
 */
package org.elvefen.data.stories.repository

import clientapi.common.v1.ErrorCode
import clientapi.stories.v1.MutedStoryUsersResponse
import clientapi.stories.v1.RecordViewsRequest
import clientapi.stories.v1.SegmentResponse
import clientapi.stories.v1.SegmentView
import clientapi.stories.v1.SegmentViewCountResponse
import clientapi.stories.v1.StoryPushFavoriteUsersResponse
import clientapi.stories.v1.StoryPushMutedUsersResponse
import clientapi.stories.v1.StoryReelResponse
import clientapi.stories.v1.TrayResponse
import clientapi.stories.v1.ViewersResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.elvefen.domain.stories.model.DeniedReason
import org.elvefen.domain.stories.model.SegmentContent
import org.elvefen.domain.stories.model.StoryAccess
import org.elvefen.domain.stories.model.StoryAuthorPage
import org.elvefen.domain.stories.model.StoryCapabilities
import org.elvefen.domain.stories.model.StoryView
import org.elvefen.domain.stories.model.StoryViewersPage
import org.elvefen.domain.stories.model.UserStory
import org.elvefen.domain.stories.model.isServerSegmentId
import org.elvefen.domain.stories.repository.StoriesRepository
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.clientapi.ClientApiResult
import org.elvefen.request.clientapi.decodeProto
import org.elvefen.request.clientapi.encodeProto
import org.elvefen.request.clientapi.toException
import org.elvefen.request.models.StoryPushSettingParams
import org.elvefen.request.models.StoryPushSettingRequest
import org.signal.core.util.concurrent.SignalExecutors
import org.thoughtcrime.securesms.database.SignalDatabase

class StoriesRepositoryImpl(private val api: SocialV2Api) : StoriesRepository {

    /**
     * Fetches the tray with a null first argument and at most TRAY_LIMIT entries, and maps each
     * entry in response order. An API error is thrown rather than turned into an empty list, so
     * callers must catch it.
     */
    override suspend fun loadTray(forceRefresh: Boolean): List<UserStory> = withContext(Dispatchers.IO) {
        when (val result = decodeProto(api.getStoriesTray(null, TRAY_LIMIT)) { TrayResponse.ADAPTER.decode(it) }) {
            is ClientApiResult.Success -> result.data.entries.map { entry -> entry.toUserStory() }
            is ClientApiResult.Error -> throw result.toException()
        }
    }

    /**
     * Decodes a single author's reel and converts it whole. Errors are rethrown as exceptions from
     * toException.
     */
    override suspend fun loadReel(authorId: String): UserStory = withContext(Dispatchers.IO) {
        when (val result = decodeProto(api.getStoryReel(authorId)) { StoryReelResponse.ADAPTER.decode(it) }) {
            is ClientApiResult.Success -> result.data.toUserStory()
            is ClientApiResult.Error -> throw result.toException()
        }
    }

    // null when the reel has no segments, throws on failure
    override suspend fun myStories(forceRefresh: Boolean): UserStory? = withContext(Dispatchers.IO) {
        // The empty check runs on the raw response before conversion, so toUserStory never
        // receives a reel without segments here.
        when (val result = decodeProto(api.getMyStories()) { StoryReelResponse.ADAPTER.decode(it) }) {
            is ClientApiResult.Success -> result.data.takeIf { it.segments.isNotEmpty() }?.toUserStory()
            is ClientApiResult.Error -> throw result.toException()
        }
    }

    override suspend fun resolveAccess(storyId: String): StoryAccess {
        // An id that fails isServerSegmentId returns NotFound at once, with no network call and no
        // local interactions marked as gone.
        if (!storyId.isServerSegmentId()) return StoryAccess.NotFound
        return withContext(Dispatchers.IO) {
            when (val result = decodeProto(api.getStorySegment(storyId)) { SegmentResponse.ADAPTER.decode(it) }) {
                is ClientApiResult.Success -> {
                    // A successful response without a segment also maps to NotFound, but unlike
                    // the gone and NOT_FOUND paths it leaves local interactions untouched.
                    val segment = result.data.segment ?: return@withContext StoryAccess.NotFound
                    // Both the "deleted" and "expired" states produce Unavailable with
                    // DeniedReason.EXPIRED. That result carries only the author and an isAuthor
                    // capability taken from author.isSelf.
                    if (segment.isGoneState()) {
                        // This write is queued on a background executor and not awaited, so the
                        // returned access can reach the caller before the database update has run.
                        markStoryInteractionsGone(storyId)
                        val author = result.data.author.toStoryAuthor()
                        StoryAccess.Unavailable(
                            UserStory(
                                author = author,
                                capabilities = StoryCapabilities(isAuthor = author.isSelf),
                                unavailableReason = DeniedReason.EXPIRED,
                            ),
                        )
                    } else {
                        // For a live segment the result is a one-segment story built from the
                        // response's author and viewer_push_state.
                        StoryAccess.Granted(
                            segment.toSingleUserStory(
                                author = result.data.author,
                                pushState = result.data.viewer_push_state,
                            ),
                        )
                    }
                }
                is ClientApiResult.Error -> {
                    // Only NOT_FOUND clears local interactions; PERMISSION_DENIED and other codes
                    // leave them as they are.
                    if (result.code == ErrorCode.ERROR_CODE_NOT_FOUND) {
                        markStoryInteractionsGone(storyId)
                    }
                    // toAccess throws for any code other than PERMISSION_DENIED or NOT_FOUND, so
                    // resolveAccess can still throw on server errors.
                    result.toAccess()
                }
            }
        }
    }

    override suspend fun loadSegment(authorId: String, segmentId: String): SegmentContent.Ready {
        val response = when (val result = decodeProto(api.getStorySegment(segmentId)) { SegmentResponse.ADAPTER.decode(it) }) {
            is ClientApiResult.Success -> result.data.segment?.toReadyContent()
            is ClientApiResult.Error -> throw result.toException()
        }
        // A successful response with a null segment becomes an IllegalStateException, so callers
        // see a throw for both an API error and an empty payload.
        return response ?: error("stories: empty segment $segmentId")
    }

    /**
     * The result is true only when the HTTP response reports success. A non-2xx status gives
     * false, and so does any thrown exception other than cancellation.
     */
    override suspend fun likeSegment(segmentId: String): Boolean = apiCall { api.likeSegment(segmentId).isSuccessful }

    override suspend fun unlikeSegment(segmentId: String): Boolean = apiCall { api.unlikeSegment(segmentId).isSuccessful }

    override suspend fun deleteSegment(segmentId: String): Boolean = apiCall { api.deleteStorySegment(segmentId).isSuccessful }

    override suspend fun muteAuthor(authorId: String): Boolean = apiCall { api.muteStoryAuthor(authorId).isSuccessful }

    override suspend fun unmuteAuthor(authorId: String): Boolean = apiCall { api.unmuteStoryAuthor(authorId).isSuccessful }

    /**
     * Paging follows the server: an empty next_cursor is returned as null, and has_more is passed
     * through unchanged, so callers should use hasMore rather than the cursor to decide whether to
     * continue.
     */
    override suspend fun loadMutedAuthors(cursor: String?, limit: Int): StoryAuthorPage = withContext(Dispatchers.IO) {
        when (val result = decodeProto(api.getMutedStoryAuthors(cursor, limit)) { MutedStoryUsersResponse.ADAPTER.decode(it) }) {
            is ClientApiResult.Success -> StoryAuthorPage(
                authors = result.data.users.map { u -> u.toStoryAuthorRef() },
                nextCursor = result.data.next_cursor.ifEmpty { null },
                hasMore = result.data.has_more,
            )
            is ClientApiResult.Error -> throw result.toException()
        }
    }

    override suspend fun pushMuteAuthor(authorId: String): Boolean = apiCall { api.pushMuteStoryAuthor(authorId).isSuccessful }

    override suspend fun unpushMuteAuthor(authorId: String): Boolean = apiCall { api.unpushMuteStoryAuthor(authorId).isSuccessful }

    override suspend fun loadPushMutedAuthors(cursor: String?, limit: Int): StoryAuthorPage = withContext(Dispatchers.IO) {
        // Same paging shape as loadMutedAuthors, but it reads the push-muted list.
        when (val result = decodeProto(api.getPushMutedStoryAuthors(cursor, limit)) {
            StoryPushMutedUsersResponse.ADAPTER.decode(it)
        }) {
            is ClientApiResult.Success -> StoryAuthorPage(
                authors = result.data.users.map { u -> u.toStoryAuthorRef() },
                nextCursor = result.data.next_cursor.ifEmpty { null },
                hasMore = result.data.has_more,
            )
            is ClientApiResult.Error -> throw result.toException()
        }
    }

    override suspend fun pushFavoriteAuthor(authorId: String): Boolean = apiCall { api.pushFavoriteStoryAuthor(authorId).isSuccessful }

    override suspend fun unpushFavoriteAuthor(authorId: String): Boolean = apiCall { api.unpushFavoriteStoryAuthor(authorId).isSuccessful }

    override suspend fun loadPushFavoriteAuthors(cursor: String?, limit: Int): StoryAuthorPage = withContext(Dispatchers.IO) {
        // Same paging shape as loadMutedAuthors, but it reads the push-favorite list.
        when (val result = decodeProto(api.getPushFavoriteStoryAuthors(cursor, limit)) {
            StoryPushFavoriteUsersResponse.ADAPTER.decode(it)
        }) {
            is ClientApiResult.Success -> StoryAuthorPage(
                authors = result.data.users.map { u -> u.toStoryAuthorRef() },
                nextCursor = result.data.next_cursor.ifEmpty { null },
                hasMore = result.data.has_more,
            )
            is ClientApiResult.Error -> throw result.toException()
        }
    }

    override suspend fun setStoriesPushEnabled(enabled: Boolean): Boolean = apiCall {
        // The flag is sent as an integer, 1 for enabled and 0 for disabled.
        api.updateStoryPushSetting(StoryPushSettingRequest(StoryPushSettingParams(if (enabled) 1 else 0))).isSuccessful
    }

    override suspend fun recordViews(views: List<StoryView>): Boolean = apiCall {
        // Mapping and encoding run inside apiCall, so a failure while building the request body
        // also returns false instead of throwing.
        val items = views.map { v -> v.toProtoItem() }
        val bytes = encodeProto(RecordViewsRequest(items))
        val response = api.recordStoryViews(bytes)
        response.isSuccessful
    }

    /**
     * Viewer pages use the same cursor rule as the author lists: an empty next_cursor becomes
     * null.
     */
    override suspend fun loadViewers(segmentId: String, cursor: String?, limit: Int): StoryViewersPage = withContext(Dispatchers.IO) {
        when (val result = decodeProto(api.getStorySegmentViewers(segmentId, cursor, limit)) { ViewersResponse.ADAPTER.decode(it) }) {
            is ClientApiResult.Success -> StoryViewersPage(
                viewers = result.data.viewers.map { it.toStoryViewer() },
                nextCursor = result.data.next_cursor.ifEmpty { null },
                hasMore = result.data.has_more,
            )
            is ClientApiResult.Error -> throw result.toException()
        }
    }

    // null on any failure except cancellation
    override suspend fun loadViewCount(segmentId: String): Long? {
        return try {
            // Unlike the other loaders, a decoded API error returns null here instead of throwing.
            when (val result = decodeProto(api.getStorySegmentViewCount(segmentId)) { SegmentViewCountResponse.ADAPTER.decode(it) }) {
                is ClientApiResult.Success -> result.data.view_count
                is ClientApiResult.Error -> null
            }
        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation intact; otherwise the broader Exception
            // catch below would turn a cancelled call into an ordinary null result.
            throw e
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Copies a domain view field by field into the request item; both timestamps are sent in unix
     * milliseconds.
     */
    private fun StoryView.toProtoItem() = RecordViewsRequest.Item(
        segment_id = segmentId,
        author_id = authorId,
        segment_published_at_unix_ms = publishedAtMs,
        viewed_at_unix_ms = viewedAtMs,
        hidden = hidden,
    )

    // Returns false on any failure except cancellation, which is rethrown
    private suspend fun apiCall(block: suspend () -> Boolean): Boolean = try {
        // Exceptions thrown by the block itself are caught below, including HTTP client failures
        // raised before any response exists.
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    }

    /**
     * Maps an error code to an access result. For example, PERMISSION_DENIED gives Denied(PRIVATE)
     * and NOT_FOUND gives NotFound, while any other code is thrown.
     */
    private fun ClientApiResult.Error.toAccess(): StoryAccess = when (code) {
        ErrorCode.ERROR_CODE_PERMISSION_DENIED -> StoryAccess.Denied(DeniedReason.PRIVATE)
        ErrorCode.ERROR_CODE_NOT_FOUND -> StoryAccess.NotFound
        else -> throw toException()
    }

    private fun SegmentView.isGoneState(): Boolean {
        // The state is normalised first, so " Expired " and "DELETED" both count as gone; any
        // other value, blank included, returns false.
        val s = state.trim().lowercase()
        return s == "deleted" || s == "expired"
    }

    private fun markStoryInteractionsGone(segmentId: String) {
        // The database call runs on the bounded IO executor, and its failures are not reported
        // back to the caller.
        SignalExecutors.BOUNDED_IO.execute {
            SignalDatabase.mms.markAllStoryInteractionsAsDeletedBySegmentId(
                segmentId,
            )
        }
    }

    private companion object {
        /**
         * Upper bound on the number of tray entries requested in one loadTray call.
         */
        const val TRAY_LIMIT = 100
    }
}
