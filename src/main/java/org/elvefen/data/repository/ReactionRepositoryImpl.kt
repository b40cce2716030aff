/*
 * Serves the reaction catalog through a three-level lookup (an in-memory list, then a persisted
 * encoded response, then the network) and forwards react, unreact and reactor-page calls to
 * SocialV2Api. Each network call decodes its proto body with decodeProto and turns a
 * ClientApiResult.Error into a thrown exception via toException. getCatalog and fetchAndCache
 * share the volatile memory field. fetchAndCache also writes the encoded catalog and its fetch
 * time into the store, which getCatalog later checks for freshness. createLikeRequest builds the
 * proto body that react sends.
 */
package org.elvefen.data.repository

import clientapi.reactions.v1.LikeRequest
import clientapi.reactions.v1.LikeResponse
import clientapi.reactions.v1.PostReactionsResponse
import clientapi.reactions.v1.ReactionCatalogResponse
import clientapi.reactions.v1.UnlikeResponse

import java.util.concurrent.TimeUnit

import org.elvefen.data.local.ReactionCatalogStore
import org.elvefen.data.mapper.toReaction
import org.elvefen.data.mapper.toReactorsPage
import org.elvefen.domain.model.PostReactorsPage
import org.elvefen.domain.model.Reaction
import org.elvefen.domain.model.RecommendationContext
import org.elvefen.domain.repository.ReactionRepository
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.clientapi.ClientApiResult
import org.elvefen.request.clientapi.decodeProto
import org.elvefen.request.clientapi.encodeProto
import org.elvefen.request.clientapi.toException

class ReactionRepositoryImpl(
    private val api: SocialV2Api,
    private val store: ReactionCatalogStore,
) : ReactionRepository {

    /**
     * Cached catalog shared by both lookup paths; once set, getCatalog returns it without any
     * freshness check, so only a forced refresh replaces it.
     */
    @Volatile private var memory: List<Reaction>? = null

    override suspend fun getCatalog(forceRefresh: Boolean): List<Reaction> {
        // A forced refresh has no fallback, so a failed fetch reaches the caller.
        if (forceRefresh) return fetchAndCache()

        memory?.let { return it }

        // With no stored catalog there is nothing to fall back on, so fetch failures propagate
        // here too.
        val fromDisk = store.read()?.reactions?.map { it.toReaction() }
            ?: return fetchAndCache()

        memory = fromDisk
        // Freshness is judged against the write time saved by fetchAndCache: with the 24-hour TTL,
        // a catalog written 25 hours ago triggers a refetch.
        return if (store.isFresh(System.currentTimeMillis(), TTL_MS)) {
            fromDisk
        } else {
            // Stale disk cache: try to refresh, fall back to the cached list on failure
            runCatching { fetchAndCache() }.getOrDefault(fromDisk)
        }
    }

    private suspend fun fetchAndCache(): List<Reaction> {
        val response = api.getReactionCatalog().decodeProto { ReactionCatalogResponse.ADAPTER.decode(it) }
        return when (response) {
            is ClientApiResult.Success -> {
                store.write(
                    ReactionCatalogResponse.ADAPTER.encode(response.data),
                    System.currentTimeMillis(),
                )
                // Memory is updated only after the store write has returned.
                response.data.reactions.map { it.toReaction() }.also { memory = it }
            }
            is ClientApiResult.Error -> throw response.toException()
        }
    }

    override suspend fun react(
        postId: String,
        reactionKey: String,
        recommendationContext: RecommendationContext?,
    ) {
        val request = createLikeRequest(reactionKey = reactionKey, recommendationContext = recommendationContext)

        val response = api.reactToPost(postId, request.encodeProto())
            .decodeProto { LikeResponse.ADAPTER.decode(it) }
        when (response) {
            is ClientApiResult.Success -> Unit
            is ClientApiResult.Error -> throw response.toException()
        }
    }

    override suspend fun unreact(postId: String) {
        val response = api.unreactPost(postId).decodeProto { UnlikeResponse.ADAPTER.decode(it) }
        when (response) {
            is ClientApiResult.Success -> Unit
            is ClientApiResult.Error -> throw response.toException()
        }
    }

    override suspend fun getReactors(
        postId: String,
        cursor: String?,
        limit: Int,
    ): PostReactorsPage {
        val response = api.getPostReactors(postId = postId, limit = limit, cursor = cursor)
            .decodeProto { PostReactionsResponse.ADAPTER.decode(it) }
        return when (response) {
            is ClientApiResult.Success -> response.data.toReactorsPage()
            is ClientApiResult.Error -> throw response.toException()
        }
    }

    private companion object {
        val TTL_MS: Long = TimeUnit.HOURS.toMillis(24)
    }
}

fun createLikeRequest(
    reactionKey: String,
    recommendationContext: RecommendationContext?,
): LikeRequest {
    // The context is rebuilt through RecommendationContext.from rather than passed as is; a null
    // context yields an empty request_id and a null page_position.
    val normalizedContext = recommendationContext?.let {
        RecommendationContext.from(it.requestId, it.pagePosition)
    }
    return LikeRequest(
        reaction = reactionKey,
        request_id = normalizedContext?.requestId ?: "",
        page_position = normalizedContext?.pagePosition,
    )
}
