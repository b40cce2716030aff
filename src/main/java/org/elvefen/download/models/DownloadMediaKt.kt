@file:JvmName("DownloadMediaKt")

package org.elvefen.download.models

import org.elvefen.domain.model.Media
import org.elvefen.domain.model.getUrlPath

/**
 * Convert domain Media model to DownloadMedia.
 */
fun Media.toDownloadMedia(): DownloadMedia = DownloadMedia(
  url = getUrlPath(),
  isVideo = isVideo()
)
