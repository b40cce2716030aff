package org.thoughtcrime.securesms.util

/** MIME type checks of media (stands in for the missing host class). */
object MediaUtil {

  const val OCTET = "application/octet-stream"

  @JvmStatic
  fun isVideo(contentType: String?): Boolean = !contentType.isNullOrEmpty() && contentType.trim().startsWith("video/")

  @JvmStatic
  fun isImage(contentType: String?): Boolean = !contentType.isNullOrEmpty() && contentType.trim().startsWith("image/")

  @JvmStatic
  fun isAudio(contentType: String?): Boolean = !contentType.isNullOrEmpty() && contentType.trim().startsWith("audio/")

  @JvmStatic
  fun isOctetStream(contentType: String?): Boolean = OCTET == contentType

  @JvmStatic
  fun isImageVideoOrAudioType(contentType: String?): Boolean =
    isImage(contentType) || isVideo(contentType) || isAudio(contentType)

  /** The type in its usual spelling: "image/jpg" is given as "image/jpeg". */
  @JvmStatic
  fun getCorrectedMimeType(mimeType: String?): String? =
    when (mimeType) {
      null -> null
      "image/jpg" -> "image/jpeg"
      else -> mimeType
    }
}
