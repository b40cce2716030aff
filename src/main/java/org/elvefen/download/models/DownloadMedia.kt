package org.elvefen.download.models

import org.elvefen.domain.model.Media
import org.elvefen.domain.model.getUrlPath

/**
 * Domain-agnostic representation of a media item for download.
 */
data class DownloadMedia(
  val url: String,
  val isVideo: Boolean
)

/**
 * Convert domain Media model to DownloadMedia.
 */
fun Media.toDownloadMedia(): DownloadMedia = DownloadMedia(
  url = getUrlPath(),
  isVideo = isVideo()
)
