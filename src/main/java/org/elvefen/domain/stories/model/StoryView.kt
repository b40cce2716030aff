package org.elvefen.domain.stories.model

/** A seen story segment; [hidden] marks the view as hidden. */
data class StoryView(
    val segmentId: String,
    val authorId: String,
    val publishedAtMs: Long,
    val viewedAtMs: Long,
    val hidden: Boolean,
)
