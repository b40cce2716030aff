package org.elvefen.stories_v2.view.components

/** What the upload bar should render right now. */
sealed interface StoryUploadPhase {
    /**
     * Bytes are being sent. [progress] is expected in 0f..1f; the bar clamps it to that range.
     */
    data class Uploading(val progress: Float) : StoryUploadPhase

    /** The upload is being processed with no progress figure. Indeterminate bar. */
    data object Processing : StoryUploadPhase

    /** The upload failed; the bar offers a delete button. */
    data object Failed : StoryUploadPhase
}
