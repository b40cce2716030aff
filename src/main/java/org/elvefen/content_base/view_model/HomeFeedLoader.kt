package org.elvefen.content_base.view_model

import org.elvefen.domain.model.ContentPage

class HomeFeedLoader(
    private val model: ContentFeedViewModel
) {
    suspend operator fun invoke(limit: Int, cursor: String?): ContentPage {
        // Fetched before prefetching, so the prefetch always sees this exact page.
        val page = model.deps.feedRepository.getHomeFeed(limit = limit, cursor = cursor)
        // A null cursor means the first page was requested
        model.prefetchFirstPage(page, cursor == null)
        return page
    }
}
