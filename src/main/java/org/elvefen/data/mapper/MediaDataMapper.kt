/*
 * Converts MediaData into a domain Media. It builds named renditions from the image sizes and
 * video URLs and picks display dimensions from the video or the large image. It also caches an
 * aspect ratio derived from those dimensions, falling back to the textual ratio. The companion's
 * resolveRatio is public and can be used apart from transform.
 */
package org.elvefen.data.mapper

import org.elvefen.domain.model.Media
import org.elvefen.domain.model.Rendition
import org.elvefen.request.models.MediaData

class MediaDataMapper: Mapper<MediaData, Media> {
    override fun transform(data: MediaData): Media {
        // Renditions are added in the order large, medium, small, main, main_hc, and only those
        // with a non-empty URL are included. Data with both an image and a video contributes both
        // sets.
        val renditions = buildList {
            data.image?.let { image ->
                image.large.takeIf { it.url.isNotEmpty() }?.let {
                    add(
                        Rendition(
                            name = "large",
                            url = it.url,
                            width = it.width,
                            height = it.height,
                        ),
                    )
                }
                image.medium.takeIf { it.url.isNotEmpty() }?.let {
                    add(
                        Rendition(
                            name = "medium",
                            url = it.url,
                            width = it.width,
                            height = it.height,
                        ),
                    )
                }
                image.small.takeIf { it.url.isNotEmpty() }?.let {
                    add(
                        Rendition(
                            name = "small",
                            url = it.url,
                            width = it.width,
                            height = it.height,
                        ),
                    )
                }
            }
            data.video?.let { video ->
                video.url.takeIf(String::isNotEmpty)?.let {
                    add(
                        Rendition(
                            name = "main",
                            url = it,
                            width = video.width,
                            height = video.height,
                        ),
                    )
                }
                video.urlHc?.takeIf { it.isNotEmpty() }?.let {
                    // The high-quality video rendition is added without width or height.
                    add(Rendition(name = "main_hc", url = it))
                }
            }
        }

        // Only videos get a poster, and an empty thumbnail URL becomes null.
        val thumbnail = when {
            data.video != null -> data.video.thumbnail?.url
            else -> null
        }?.takeIf { it.isNotEmpty() }

        // Video dimensions win even when they are zero. Image dimensions are used only when the
        // large URL is non-empty, so an image with just a medium rendition reports 0x0 and its
        // ratio comes from the aspectRatio string.
        val displayWidth = when {
            data.video != null -> data.video.width
            data.image?.large?.url?.isNotEmpty() == true -> data.image.large.width
            else -> 0
        }
        val displayHeight = when {
            data.video != null -> data.video.height
            data.image?.large?.url?.isNotEmpty() == true -> data.image.large.height
            else -> 0
        }

        return Media(
            position = data.position,
            type = data.type,
            aspectRatio = data.aspectRatio,
            poster = thumbnail,
            height = displayHeight,
            width = displayWidth,
            renditions = renditions,
            cachedAspectRatioFloat = resolveRatio(
                width = displayWidth,
                height = displayHeight,
                aspectRatio = data.aspectRatio,
            ),
        )
    }

    companion object {
        /**
         * Positive dimensions win: 1920x1080 gives about 1.78, while 1x1000 is floored to 0.01. A
         * zero or negative side falls back to parsing the string.
         */
        fun resolveRatio(width: Int, height: Int, aspectRatio: String?): Float {
            return if (width > 0 && height > 0) {
                (width.toFloat() / height).coerceAtLeast(0.01f)
            } else {
                parseAspectRatio(aspectRatio)
            }
        }

        private fun parseAspectRatio(aspectRatio: String?): Float {
            // Expects "w:h" text, so "4:5" gives 0.8. Null, anything other than two parts such as
            // "16:9:1", non-numeric parts or a zero height all give 1.
            val parts = aspectRatio?.split(":") ?: return 1f
            if (parts.size != 2) return 1f

            val width = parts[0].toFloatOrNull() ?: return 1f
            val height = parts[1].toFloatOrNull() ?: return 1f

            if (height == 0f) return 1f

            // The floor also catches negative or zero widths, which come out as 0.01.
            return (width / height).coerceAtLeast(0.01f)
        }
    }
}
