package org.elvefen.domain.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A type other than TYPE_IMAGE or TYPE_VIDEO counts as neither image nor video, so every URL
 * getter returns an empty string.
 */
@Parcelize
data class Media(
    val position: Int,
    val type: Int,
    val aspectRatio: String,
    val width: Int = 0,
    val height: Int = 0,
    val poster: String? = null,
    val renditions: List<Rendition> = emptyList(),
    val cachedAspectRatioFloat: Float = 1f,
) : Parcelable {
    fun isVideo() = type == TYPE_VIDEO
    fun isImage() = type == TYPE_IMAGE

    /** Первый непустой URL из списка имён рендишнов. */
    internal fun pick(vararg names: String): String? =
        names.firstNotNullOfOrNull { name -> renditions.firstOrNull { it.name == name }?.url?.takeIf(String::isNotEmpty) }

    companion object {
        /**
         * These are the codes stored in type, and isVideo and isImage compare against them.
         */
        const val TYPE_IMAGE = 1
        const val TYPE_VIDEO = 2

        // Имена рендишнов.
        // VIDEO_MAIN_HC — опциональный HEVC рендиш; если отсутствует или H.265 не поддерживается, берём VIDEO_MAIN.
        const val VIDEO_MAIN = "main"
        const val VIDEO_MAIN_HC = "main_hc"
        const val IMAGE_SMALL = "small"
        const val IMAGE_MEDIUM = "medium"
        const val IMAGE_LARGE = "large"
    }
}
