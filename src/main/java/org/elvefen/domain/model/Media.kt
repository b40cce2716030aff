package org.elvefen.domain.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.elvefen.utils.CodecUtils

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

/**
 * URL полного контента.
 * Видео — main_hc/main, картинка — самый крупный рендиш.
 */
fun Media.getUrlPath(): String = when {
    // main_hc is used only when it has a non-empty URL and the device supports H.265. Otherwise
    // main is used, or an empty string.
    isVideo() -> videoUrl(this)
    isImage() -> pick(Media.IMAGE_LARGE, Media.IMAGE_MEDIUM, Media.IMAGE_SMALL).orEmpty()
    else -> ""
}

/** Превью: для видео — постер, для картинки — самый лёгкий рендиш. */
fun Media.getThumbnailUrl(): String = when {
    isVideo() -> poster.orEmpty()
    isImage() -> pick(Media.IMAGE_SMALL, Media.IMAGE_MEDIUM, Media.IMAGE_LARGE).orEmpty()
    else -> ""
}

/** Средний размер картинки; для остальных типов — полный URL. */
fun Media.getMediumUrl(): String = if (isImage()) {
    pick(Media.IMAGE_MEDIUM, Media.IMAGE_LARGE, Media.IMAGE_SMALL).orEmpty()
} else {
    getUrlPath()
}

/** Самый лёгкий размер картинки; для остальных типов — превью. */
fun Media.getSmallUrl(): String = if (isImage()) {
    pick(Media.IMAGE_SMALL, Media.IMAGE_MEDIUM, Media.IMAGE_LARGE).orEmpty()
} else {
    // For video this returns the poster, not a rendition.
    getThumbnailUrl()
}

/** main_hc (HEVC), если устройство поддерживает H.265, иначе main. */
private fun videoUrl(media: Media): String =
    media.pick(Media.VIDEO_MAIN_HC)?.takeIf { CodecUtils.isH265Supported }
        ?: media.pick(Media.VIDEO_MAIN).orEmpty()

/** Размеры медиа: собственные width/height или первого рендишна с положительными размерами. */
fun Media.sourceSize(): Pair<Int, Int>? {
    // Both own dimensions must be positive. For example, width 1080 with height 0 falls through to
    // the renditions.
    if (width > 0 && height > 0) return width to height
    // Returns null when no rendition has both dimensions positive.
    val canonical = renditions.firstOrNull { it.width > 0 && it.height > 0 } ?: return null
    return canonical.width to canonical.height
}

/** Основной URL — алиас совместимости. */
val Media.url: String
    get() = getUrlPath()

/** Для видео — постер; для фото — null. */
val Media.preload_photo: String?
    get() = if (isVideo()) poster else null

/** small_photo / thumbnail — алиасы для самого лёгкого размера. */
fun Media.getSmallPhoto(): String = getSmallUrl()

fun Media.getThumbnail(): String = getThumbnailUrl()
