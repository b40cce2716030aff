package org.elvefen.domain.stories.model

/** One page of the paginated viewer list. [nextCursor] is the cursor
 * to pass back for the next page. */
data class StoryViewersPage(
    val viewers: List<StoryViewer>,
    val nextCursor: String? = null,
    val hasMore: Boolean = false,
)
