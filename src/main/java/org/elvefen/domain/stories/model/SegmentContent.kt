package org.elvefen.domain.stories.model

/** Content of a segment: [Lite] until its media is loaded, then [Ready]. */
sealed interface SegmentContent {
    data object Lite : SegmentContent

    data class Ready(
        val media: StoryMedia,
        val caption: String? = null,
    ) : SegmentContent
}
