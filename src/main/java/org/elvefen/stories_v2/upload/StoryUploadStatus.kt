package org.elvefen.stories_v2.upload

/**
 * Status of a story upload, used to drive the tray's per-tile ring.
 */
sealed interface StoryUploadStatus {
  /**
   * This state has no progress fraction, so the tile shows an indeterminate ring.
   */
  data object Processing : StoryUploadStatus

  /** Bytes moving; [progress] is the uploaded fraction. */
  data class Uploading(val progress: Float) : StoryUploadStatus

  data object Publishing : StoryUploadStatus

  /**
   * This is terminal, so isTerminal becomes true.
   */
  data class Published(val segmentId: String) : StoryUploadStatus

  /** Terminal failure with an optional [reason]. */
  data class Failed(val reason: String? = null) : StoryUploadStatus
}
