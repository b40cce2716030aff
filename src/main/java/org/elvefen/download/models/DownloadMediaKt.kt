@file:JvmName("DownloadMediaKt")

package org.elvefen.download.models

import org.elvefen.domain.model.Media
import org.elvefen.domain.model.urlPath

/**
 * Convert domain Media model to DownloadMedia.
 */
fun Media.toDownloadMedia(): DownloadMedia = DownloadMedia(
  url = urlPath,
  isVideo = isVideo
)
