package org.elvefen.domain.stories.model

/**
 * One segment of a story.
 */
data class StorySegment(
    val id: String,
    /** Server-assigned id; null when not known. */
    val serverId: String?,
    val mediaType: SegmentMediaType,
    val durationMs: Long,
    val createdAt: Long,
    val seen: Boolean = false,
    val isLiked: Boolean = false,
    val viewCount: Long = 0,
    /** Content of this segment; Lite by default. */
    val content: SegmentContent = SegmentContent.Lite,
)
