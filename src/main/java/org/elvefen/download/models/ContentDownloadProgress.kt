package org.elvefen.download.models

/**
 * Progress update for content download.
 *
 * @property postId The ID of the post being downloaded
 * @property status Current download status
 * @property overallPercent Combined progress of all files (0-100)
 * @property completedCount Number of media files completed
 * @property totalCount Total number of media files
 * @property error Error message if status is FAILED
 */
data class ContentDownloadProgress(
  val postId: Long,
  val status: ContentDownloadStatus,
  val overallPercent: Int,
  val completedCount: Int,
  val totalCount: Int,
  val error: String? = null
)
