/*
 * Fetches content feeds from the social API's protobuf endpoints and maps them to content pages or
 * single posts. List requests go through `proto`, which decodes on the IO dispatcher and throws on
 * an error result. The decoded response then goes to a `toPage` overload, which writes the posts'
 * story presences into the shared store before mapping. First pages of the home and reels feeds
 * replace their local database tables. When such a first-page request fails, the cached posts are
 * returned instead. Cancellation is always rethrown, so it never turns into a cached page.
 */
package org.elvefen.data.repository

import clientapi.collections.v1.CollectionPostsResponse
import clientapi.common.v1.ErrorCode
import clientapi.posts.v1.HomeFeedResponse
import clientapi.posts.v1.PostListResponse
import clientapi.posts.v1.PostResponse
import clientapi.reels.v1.ReelsResponse
import clientapi.reposts.v1.RepostListResponse
import clientapi.feed.v1.ForYouFeedResponse
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import org.elvefen.data.local.database.SocialDatabase
import org.elvefen.data.mapper.RecommendationReelsMapper
import org.elvefen.data.mapper.SubscriptionPostMapper
import org.elvefen.data.mapper.toContentPage
import org.elvefen.data.mapper.toDomain
import org.elvefen.data.mapper.toStoryPresences
import org.elvefen.domain.model.ContentPage
import org.elvefen.domain.model.ContentProvenanceSource
import org.elvefen.domain.model.ContentType
import org.elvefen.domain.model.Post
import org.elvefen.domain.model.ProfileVideoDirection
import org.elvefen.domain.repository.ContentFeedRepository
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.clientapi.ClientApiResult
import org.elvefen.request.clientapi.decodeProto
import org.elvefen.request.clientapi.toException
import org.elvefen.request.models.FromServerException
import org.elvefen.stories_v2.state.StoryPresenceStore
import org.signal.core.util.concurrent.SignalExecutors
import org.signal.core.util.logging.Log
import org.thoughtcrime.securesms.database.SignalDatabase
import retrofit2.Response

private val TAG: String = Log.tag(ContentFeedRepositoryImpl::class.java)

class ContentFeedRepositoryImpl(
    private val socialV2Api: SocialV2Api,
    private val socialDatabase: SocialDatabase,
    private val subscriptionPostMapper: SubscriptionPostMapper,
    private val recommendationReelsMapper: RecommendationReelsMapper,
    private val presenceStore: StoryPresenceStore
) : ContentFeedRepository {
    override suspend fun getHomeFeed(limit: Int, cursor: String?): ContentPage =
        try {
            // The try covers the request, the decoding, the presence upsert and the cache write,
            // so a failing cache write also leads to the cached-page path.
            val page = toPage(proto(socialV2Api.getHomeFeed(cursor, limit)) {
                HomeFeedResponse.ADAPTER.decode(it)
            })
            // clearAll followed by insertAll replaces the whole table. An empty first page skips
            // the write and leaves the earlier cache in place.
            cacheFirstPage(cursor, page) { posts ->
                socialDatabase.subscriptionPostDao().clearAll()
                socialDatabase.subscriptionPostDao().insertAll(posts.map(subscriptionPostMapper::toEntity))
            }
            page
        } catch (error: Exception) {
            // CancellationException is an Exception, so without this rethrow a cancelled coroutine
            // would be answered with cached posts.
            if (error is CancellationException) throw error
            // The cached home posts come back marked FOLLOWING and with no next cursor.
            cachedFirstPage(cursor, error, ContentProvenanceSource.FOLLOWING) {
                socialDatabase.subscriptionPostDao().getAll()
                    .map(subscriptionPostMapper::toDomain)
            }
        }

    override suspend fun getForYou(limit: Int, batch: String?): ContentPage {
        // The returned cursor is the next batch number.
        val batchId = (batch?.toIntOrNull() ?: 0) + 1
        val response = proto(socialV2Api.getForYou(limit)) {
            ForYouFeedResponse.ADAPTER.decode(it)
        }
        // A degraded batch is still returned; it is only logged.
        if (response.degraded) Log.i(TAG, "for-you batch $batchId served degraded")
        // Items without a post are skipped when presences are collected.
        presenceStore.upsertAll(response.items.mapNotNull { it.post }.toStoryPresences())
        return response.toContentPage(batchId.toString())
    }

    override suspend fun getReelsRecommendations(
        limit: Int,
        cursor: String?,
        anchorPostId: Long?
    ): ContentPage =
        try {
            // The cursor follows the same counter scheme as for-you, so "2" yields 3. Only the
            // limit and the optional anchor id are sent.
            val fetchSequence = (cursor?.toIntOrNull() ?: 0) + 1
            val response = proto(socialV2Api.getReels(limit, anchorPostId?.toString())) {
                ReelsResponse.ADAPTER.decode(it)
            }
            if (response.degraded) Log.i(TAG, "reels batch $fetchSequence served degraded")
            val page = toPage(response, fetchSequence.toString())
            // The first page replaces the cached reels, the same way the home feed is cached.
            cacheFirstPage(cursor, page) { posts ->
                socialDatabase.recommendationReelsDao().clearAll()
                socialDatabase.recommendationReelsDao().insertAll(posts.map(recommendationReelsMapper::toEntity))
            }
            page
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            // The cached reels come back marked REELS.
            cachedFirstPage(cursor, error, ContentProvenanceSource.REELS) {
                socialDatabase.recommendationReelsDao().getAll()
                    .map(recommendationReelsMapper::toDomain)
            }
        }

    override suspend fun getMyContent(
        type: ContentType,
        limit: Int,
        cursor: String?
    ): ContentPage = when (type) {
        ContentType.POST ->
            toPage(proto(socialV2Api.getMyPosts(cursor, limit)) {
                PostListResponse.ADAPTER.decode(it)
            }, ContentProvenanceSource.PROFILE)
        // The call passes only limit and cursor, with no direction or anchor.
        ContentType.REELS -> getMyVideos(limit, cursor)
    }

    override suspend fun getMyVideos(
        limit: Int,
        cursor: String?,
        direction: ProfileVideoDirection?,
        anchorPostId: Long?
    ): ContentPage = toPage(proto(
        socialV2Api.getMyVideos(cursor, limit, direction?.toQueryValue(), anchorPostId?.toString())
    ) {
        PostListResponse.ADAPTER.decode(it)
    }, ContentProvenanceSource.PROFILE)

    override suspend fun getUserContent(
        type: ContentType,
        userId: Int,
        limit: Int,
        cursor: String?
    ): ContentPage = when (type) {
        ContentType.POST ->
            toPage(proto(socialV2Api.getUserPosts(userId.toString(), cursor, limit)) {
                PostListResponse.ADAPTER.decode(it)
            }, ContentProvenanceSource.PROFILE)
        // The call passes the user id, limit and cursor, with no direction or anchor.
        ContentType.REELS -> getUserVideos(userId, limit, cursor)
    }

    override suspend fun getUserVideos(
        userId: Int,
        limit: Int,
        cursor: String?,
        direction: ProfileVideoDirection?,
        anchorPostId: Long?
    ): ContentPage = toPage(proto(
        socialV2Api.getUserVideos(userId.toString(), cursor, limit, direction?.toQueryValue(), anchorPostId?.toString())
    ) {
        PostListResponse.ADAPTER.decode(it)
    }, ContentProvenanceSource.PROFILE)

    // No provenance is passed here; the repost mapper builds the page on its own.
    override suspend fun getMyReposts(limit: Int, cursor: String?): ContentPage =
        toPage(proto(socialV2Api.getMyReposts(cursor, limit)) {
            RepostListResponse.ADAPTER.decode(it)
        })

    override suspend fun getUserReposts(
        userId: Int,
        limit: Int,
        cursor: String?
    ): ContentPage = toPage(proto(socialV2Api.getUserReposts(userId.toString(), cursor, limit)) {
        RepostListResponse.ADAPTER.decode(it)
    })

    override suspend fun getCollections(cursor: String?, limit: Int): ContentPage =
        toPage(proto(socialV2Api.getCollections(cursor, limit)) {
            CollectionPostsResponse.ADAPTER.decode(it)
        })

    override suspend fun getById(postId: Long): org.elvefen.domain.model.Post = proto(
        socialV2Api.getPost(postId.toString())
    ) {
        PostResponse.ADAPTER.decode(it)
    }.post?.toDomain() ?: throw FromServerException("post is null")

    override suspend fun getRecommendations(
        type: ContentType,
        limit: Int,
        cursor: String?
    ): ContentPage = toPage(proto(socialV2Api.getGrid(cursor, limit)) {
        PostListResponse.ADAPTER.decode(it)
    }, ContentProvenanceSource.EXPLORE)

    override suspend fun getSharedPost(
        shareId: String,
        postId: Long
    ): org.elvefen.domain.model.Post {
        // The response is decoded directly instead of through proto, so the error code can be
        // checked before anything is thrown.
        when (val result = decodeProto(socialV2Api.getPostByShareId(shareId)) {
            PostResponse.ADAPTER.decode(it)
        }) {
            is ClientApiResult.Success -> {
                val serverPost = result.data.post ?: throw FromServerException("post is null")
                // Presences are stored before mapping, as on the list paths.
                presenceStore.upsertAll(listOf(serverPost).toStoryPresences())
                val post = serverPost.toDomain()
                // Local shared-message author data is updated on a background executor without
                // waiting. The display name is profileName, or username when that is null.
                SignalExecutors.BOUNDED_IO.execute {
                    SignalDatabase.mms.updateAllShareContentByAuthor(
                        post.id,
                        post.user?.profileName ?: post.user?.username,
                        post.user?.avatar
                    )
                }
                return post
            }
            is ClientApiResult.Error -> {
                // Not-found marks locally stored shares of this post as deleted, but only for a
                // positive postId. A postId of 0 still throws below.
                if (result.code == ErrorCode.ERROR_CODE_NOT_FOUND && postId > 0L) {
                    SignalExecutors.BOUNDED_IO.execute {
                        SignalDatabase.mms.markAllShareContentAsDeletedByContentId(postId)
                    }
                }
                if (result.code == ErrorCode.ERROR_CODE_NOT_FOUND) {
                    // A blank server detail is replaced by "post not found".
                    throw FromServerException(result.detail.ifBlank { "post not found" }, 3)
                }
                // All other error codes go through the common exception conversion.
                throw result.toException()
            }
        }
    }

    // Like every toPage overload, this one upserts the page's story presences before building the
    // page, so any fetch that goes through them updates the shared store.
    private fun toPage(response: HomeFeedResponse): ContentPage {
        presenceStore.upsertAll(response.posts.toStoryPresences())
        return response.toContentPage()
    }

    private fun toPage(
        response: PostListResponse,
        provenanceSource: ContentProvenanceSource
    ): ContentPage {
        presenceStore.upsertAll(response.posts.toStoryPresences())
        return response.toContentPage(provenanceSource)
    }

    private fun toPage(response: CollectionPostsResponse): ContentPage {
        presenceStore.upsertAll(response.posts.toStoryPresences())
        return response.toContentPage()
    }

    private fun toPage(response: RepostListResponse): ContentPage {
        // Repost items without a post are left out of the presence upsert.
        presenceStore.upsertAll(
            response.items.mapNotNull { it.post }.toStoryPresences()
        )
        return response.toContentPage()
    }

    // The nextCursor is the fetch sequence computed by the caller, not a server value.
    private fun toPage(response: ReelsResponse, nextCursor: String): ContentPage {
        presenceStore.upsertAll(response.posts.toStoryPresences())
        return response.toContentPage(nextCursor)
    }

    private fun ProfileVideoDirection.toQueryValue(): String =
        name.lowercase()

    // The HTTP response has already arrived when it is passed in. Only decoding runs on the IO
    // dispatcher here, and an error result is thrown through toException.
    private suspend fun <T> proto(
        response: Response<ResponseBody>,
        parse: (ByteArray) -> T
    ): T = withContext(Dispatchers.IO) {
        when (val result = decodeProto(response, parse)) {
            is ClientApiResult.Success -> result.data
            is ClientApiResult.Error -> throw result.toException()
        }
    }

    // Only the first page (no cursor) is written to the local cache.
    private inline fun cacheFirstPage(
        cursor: String?,
        page: ContentPage,
        write: (List<org.elvefen.domain.model.Post>) -> Unit
    ) {
        // Later pages and empty first pages never touch the cache.
        if (cursor == null && page.posts.isNotEmpty()) write(page.posts)
    }

    // On a failed first-page load, falls back to the cached posts; otherwise rethrows.
    private inline fun cachedFirstPage(
        cursor: String?,
        error: Exception,
        provenanceSource: ContentProvenanceSource,
        read: () -> List<org.elvefen.domain.model.Post>
    ): ContentPage {
        if (cursor != null) throw error
        val posts = read()
        // An empty cache rethrows the original error, so callers see the real failure rather than
        // an empty page.
        if (posts.isEmpty()) throw error
        // The fallback page has a null next cursor, so paging stops after the cached posts.
        return ContentPage.fromPosts(posts, null, provenanceSource)
    }
}
