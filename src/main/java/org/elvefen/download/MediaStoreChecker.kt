package org.elvefen.download

import android.content.Context
import android.provider.MediaStore
import org.elvefen.download.models.DownloadMedia
import org.thoughtcrime.securesms.util.StorageUtil

/** Names under which downloaded post media are saved to the gallery. */
object MediaStoreChecker {
    /**
     * The gallery file name (without extension) of the media at [index] of post [postId]; the same
     * media always gets the same name, so a repeated download replaces its earlier copy.
     */
    @JvmStatic
    fun fileName(postId: Long, index: Int, media: DownloadMedia): String =
        "post_${postId}_${index + 1}_${if (media.isVideo) "video" else "photo"}"

    /** True when every media of post [postId] is already in the gallery. */
    @JvmStatic
    fun allExist(context: Context, postId: Long, medias: List<DownloadMedia>): Boolean =
        medias.withIndex().all { (index, media) -> exists(context, postId, index, media) }

    /** True when the gallery holds a file saved under [fileName] for this media, whatever its extension. */
    @JvmStatic
    fun exists(context: Context, postId: Long, index: Int, media: DownloadMedia): Boolean {
        val collection = if (media.isVideo) StorageUtil.getVideoUri() else StorageUtil.getImageUri()
        return context.contentResolver.query(
            collection,
            arrayOf(MediaStore.MediaColumns._ID),
            "${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ?",
            arrayOf("${fileName(postId, index, media)}.%"),
            null
        )?.use { it.count > 0 } ?: false
    }
}
