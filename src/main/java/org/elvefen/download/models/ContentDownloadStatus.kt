package org.elvefen.download.models

/**
 * Status of a content download operation.
 */
enum class ContentDownloadStatus {
  /** Download in progress */
  DOWNLOADING,

  /** Processing downloaded content */
  PROCESSING,

  /** Download completed successfully */
  COMPLETED,

  /** Content was already downloaded */
  ALREADY_DOWNLOADED,

  /** Download failed */
  FAILED
}
