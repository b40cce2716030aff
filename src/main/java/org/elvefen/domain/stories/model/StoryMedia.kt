/*
 * Story content is either an image or video URL with an optional preview URL, or a text payload.
 */
package org.elvefen.domain.stories.model

/**
 * Sealed, so an exhaustive when needs no else branch.
 */
sealed interface StoryMedia {
    data class Image(
        val url: String,
        val thumbnailUrl: String? = null,
    ) : StoryMedia

    data class Video(
        val url: String,
        val posterUrl: String? = null,
    ) : StoryMedia

    data class Text(
        val payload: StoryTextPayload,
    ) : StoryMedia
}
