/*
 * One page of story author references, with paging cursor and flag.
 */
package org.elvefen.domain.stories.model

data class StoryAuthorPage(
    val authors: List<StoryAuthorRef>,
    val nextCursor: String? = null,
    val hasMore: Boolean = false
)
