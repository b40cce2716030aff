package org.elvefen.domain.stories.model

/** What is known of a segment's content: only its summary ([Lite]) or the media to play ([Ready]). */
sealed interface SegmentContent {
    data object Lite : SegmentContent

    data class Ready(
        val media: StoryMedia,
        val caption: String? = null,
    ) : SegmentContent
}
