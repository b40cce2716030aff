package org.elvefen.stories_v2.viewmodel

import org.elvefen.domain.stories.model.StoryViewer

/**
 * The defaults describe the sheet before its first page arrives. A null cursor means there is no
 * next page to follow.
 */
data class ViewersUiState(
    val phase: Phase = Phase.Loading,
    val viewers: List<StoryViewer> = emptyList(),
    val totalCount: Int = 0,
    val premium: Boolean = false,
    val loadingMore: Boolean = false,
    val cursor: String? = null,
) {
    /**
     * Only Unavailable and Forbidden are tied to specific error codes. Any other failure is Error.
     */
    enum class Phase {
        /** Initial page in flight. */
        Loading,

        /** Viewers present. */
        Content,

        /** Viewers are gated: no rows are shown. */
        Locked,

        /** Zero viewers. */
        Empty,

        /** Loading the page failed. */
        Error,

        /** The story was not found (NOT_FOUND). */
        Unavailable,

        /** The caller may not see this viewer list (PERMISSION_DENIED). */
        Forbidden,
    }
}
