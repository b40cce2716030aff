package org.elvefen.download

import org.elvefen.download.models.DownloadMedia

/** Names under which downloaded post media are saved to the gallery. */
object MediaStoreChecker {
    /**
     * The gallery file name (without extension) of the media at [index] of post [postId]; the same
     * media always gets the same name, so a repeated download replaces its earlier copy.
     */
    @JvmStatic
    fun fileName(postId: Long, index: Int, media: DownloadMedia): String =
        "post_${postId}_${index + 1}_${if (media.isVideo) "video" else "photo"}"
}
