package org.elvefen.events.taxonomy

import clientapi.events.v1.MediaType
import org.elvefen.domain.model.Post

/**
 * Derives the media_type dimension from a Post's media list.
 *
 * An entry with no media is TEXT, more than one media is MIXED, a single
 * video is VIDEO and anything else is PHOTO.
 */
object MediaTypeResolver {
    fun resolve(post: Post): MediaType {
        val medias = post.medias
        return when {
            // A null media list counts as TEXT, as an empty one does.
            medias.isNullOrEmpty() -> MediaType.MEDIA_TYPE_TEXT
            // The count is checked before the type, so two videos are MIXED, not VIDEO.
            medias.size > 1 -> MediaType.MEDIA_TYPE_MIXED
            // Media type 2 marks a video.
            medias.first().type == 2 -> MediaType.MEDIA_TYPE_VIDEO
            else -> MediaType.MEDIA_TYPE_PHOTO
        }
    }

    /**
     * Only VIDEO has a playhead. MIXED never does, even if it holds video.
     */
    fun hasPlayhead(mediaType: MediaType): Boolean =
        mediaType == MediaType.MEDIA_TYPE_VIDEO
}
