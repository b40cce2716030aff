/*
 * Routes each paging key to one of two suspend loaders, Following first and then For You, and
 * reports each newly chosen continuation through the callback so callers can restore it later. A
 * null key serves the seed items when there are any, using the given continuation or one inferred
 * from the last item's provenance; otherwise it starts Following. Any exception becomes
 * LoadResult.Error. Pages carry no previous key, so loading only appends.
 */
package org.elvefen.content_base.paging

import androidx.paging.PagingSource
import androidx.paging.PagingState
import org.elvefen.domain.model.ContentItem
import org.elvefen.domain.model.ContentPage
import org.elvefen.domain.model.ContentProvenanceSource

/**
 * Produces one paged Home session over Following first, then For You.
 */
class HomeFeedPagingSource(
    private val seed: ContentSeed? = null,
    private val seedContinuation: HomeFeedContinuation? = null,
    private val followingLoader: suspend (limit: Int, cursor: String?) -> ContentPage,
    private val forYouLoader: suspend (limit: Int, cursor: String?) -> ContentPage,
    private val onContinuationChanged: (HomeFeedContinuation?) -> Unit = {},
) : PagingSource<ContentPagingKey, ContentItem>() {
    // Lets Paging accept a key that equals an earlier one, such as a loader returning the same
    // cursor twice.
    override val keyReuseSupported: Boolean = true

    override suspend fun load(params: LoadParams<ContentPagingKey>): LoadResult<ContentPagingKey, ContentItem> =
        try {
            when (val key = params.key) {
                null -> {
                    // An empty seed falls through to a fresh Following load instead of ending the
                    // feed.
                    if (seed != null && seed.items.isNotEmpty()) {
                        val restoredContinuation = seedContinuation ?: inferSeedContinuation(seed)
                        // The restored key is reported too, so the stored continuation matches
                        // what the seed page will load next.
                        onContinuationChanged(restoredContinuation)
                        page(seed.items, restoredContinuation)
                    } else {
                        loadFollowing(params.loadSize, null)
                    }
                }
                is HomeFeedContinuation.Following -> loadFollowing(params.loadSize, key.cursor)
                is HomeFeedContinuation.ForYou -> loadForYou(params.loadSize, key.previousBatch)
                else -> error("Unsupported Home continuation: $key")
            }
        } catch (exception: Exception) {
            LoadResult.Error(exception)
        }

    private suspend fun loadFollowing(limit: Int, cursor: String?): LoadResult.Page<ContentPagingKey, ContentItem> {
        val followingPage = followingLoader(limit, cursor)
        val nextCursor = followingPage.nextCursor
        // Either flag ends Following: with allCaughtUp true, the feed switches even when hasMore
        // is true.
        val followingExhausted = followingPage.allCaughtUp || !followingPage.hasMore
        val nextKey: HomeFeedContinuation? = when {
            // If Following is not exhausted but nextCursor is null, nextKey is null and paging
            // stops.
            !followingExhausted -> nextCursor?.let(HomeFeedContinuation::Following)
            // This page holds only Following items; For You starts on the next load with no batch.
            followingPage.items.isNotEmpty() -> HomeFeedContinuation.ForYou(null)
            // Following ran dry without items: continue straight into For You.
            else -> return loadForYou(limit, null)
        }
        onContinuationChanged(nextKey)
        return page(followingPage.items, nextKey)
    }

    private suspend fun loadForYou(limit: Int, previousBatch: String?): LoadResult.Page<ContentPagingKey, ContentItem> {
        val forYouPage = forYouLoader(limit, previousBatch)
        val nextKey = forYouPage.nextCursor?.let(HomeFeedContinuation::ForYou)
        onContinuationChanged(nextKey)
        return page(forYouPage.items, nextKey)
    }

    private fun inferSeedContinuation(seed: ContentSeed): HomeFeedContinuation? {
        // Without a cursor the seed was the last page, so nothing resumes.
        val nextCursor = seed.nextCursor ?: return null
        val lastSource = seed.items.lastOrNull()?.provenance?.source
        // Items with no provenance or any other source resume in Following.
        return if (lastSource == ContentProvenanceSource.FOR_YOU) {
            HomeFeedContinuation.ForYou(nextCursor)
        } else {
            HomeFeedContinuation.Following(nextCursor)
        }
    }

    private fun page(
        data: List<ContentItem>,
        continuation: HomeFeedContinuation?,
    ) = LoadResult.Page<ContentPagingKey, ContentItem>(data, null, continuation)

    // A refresh always restarts through the null-key branch.
    override fun getRefreshKey(state: PagingState<ContentPagingKey, ContentItem>): ContentPagingKey? = null
}
