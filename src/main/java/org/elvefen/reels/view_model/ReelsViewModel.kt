/*
 * Supplies reels to the shared content-feed model by overriding its two fetch hooks. One hook
 * routes recommendation, subscription and repost sources to matching repository calls and falls
 * back to the base implementation for the rest. The other serves anchored profile-video paging for
 * own or user content and rejects every other source.
 */
package org.elvefen.reels.view_model

import androidx.lifecycle.SavedStateHandle
import org.elvefen.content_base.view_model.ContentFeedDeps
import org.elvefen.content_base.view_model.ContentFeedViewModel
import org.elvefen.domain.model.ContentPage
import org.elvefen.domain.model.ContentSource
import org.elvefen.domain.model.ContentType
import org.elvefen.domain.model.ProfileVideoDirection

/**
 * Page size handed to the base feed model.
 */
private const val PAGE_SIZE = 20

/**
 * Passes the REELS content type, the constant 1, the deps and the page size to the base class.
 */
class ReelsViewModel(
    savedStateHandle: SavedStateHandle,
    deps: ContentFeedDeps
) : ContentFeedViewModel(
    savedStateHandle,
    ContentType.REELS,
    1,
    deps,
    PAGE_SIZE
) {
    /**
     * source is read once into a local so the smart cast to UserReposts holds for userId; the
     * three recommendation-style sources all pass reelsAnchorPostId.
     */
    override suspend fun fetchContent(limit: Int, cursor: String?): ContentPage = when (val source = source) {
        is ContentSource.Recommendations,
        is ContentSource.ReelsRecommendations,
        // Subscriptions shares the recommendations pager path.
        is ContentSource.Subscriptions ->
            deps.feedRepository.getReelsRecommendations(limit, cursor, reelsAnchorPostId)
        is ContentSource.MyReposts -> deps.feedRepository.getMyReposts(limit, cursor)
        is ContentSource.UserReposts ->
            deps.feedRepository.getUserReposts(source.userId, limit, cursor)
        else -> super.fetchContent(limit, cursor)
    }

    /**
     * Only MyContent and UserContent are handled; any other source makes error throw
     * IllegalStateException, so anchored paging must only be requested for profile sources.
     */
    override suspend fun fetchAnchoredProfileVideos(
        limit: Int,
        cursor: String?,
        direction: ProfileVideoDirection,
        anchorPostId: Long?
    ): ContentPage = when (val source = source) {
        is ContentSource.MyContent -> deps.feedRepository.getMyVideos(
            limit,
            cursor,
            direction,
            anchorPostId
        )
        is ContentSource.UserContent -> deps.feedRepository.getUserVideos(
            source.userId,
            limit,
            cursor,
            direction,
            anchorPostId
        )
        else -> error("Anchored profile-video paging is not supported for $source")
    }
}
