package org.elvefen.domain.stories.model

/** Per-story behavior toggles. */
data class StorySettings(
    val allowReplies: Boolean = true,
    val allowDownload: Boolean = false,
)
