package org.elvefen.stories_v2.upload

/**
 * One tile's render state. Immutable; [clientToken] is the stable identity of an upload.
 */
data class StoryUploadState(
  val clientToken: String,
  val status: StoryUploadStatus,
  val localUri: String? = null,
  val isVideo: Boolean = false,
  val caption: String? = null,
  val createdAt: Long = 0L
) {
  /** True once the upload is published or has failed. */
  val isTerminal: Boolean
    get() = status is StoryUploadStatus.Published || status is StoryUploadStatus.Failed

  /** Upload progress while uploading, otherwise null. */
  val ringProgress: Float?
    get() = (status as? StoryUploadStatus.Uploading)?.progress

  /**
   * This is true only for the states that carry no fraction. Uploading uses ringProgress, and
   * terminal states use neither.
   */
  val ringIndeterminate: Boolean
    get() = status is StoryUploadStatus.Publishing || status is StoryUploadStatus.Processing
}
