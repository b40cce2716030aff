package org.elvefen.download.models

/**
 * Domain-agnostic representation of a media item for download.
 */
data class DownloadMedia(
  val url: String,
  val isVideo: Boolean
)
