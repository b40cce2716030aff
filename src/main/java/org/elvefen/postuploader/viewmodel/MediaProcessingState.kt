/*
 * Models the media step as idle, in progress, or failed with a message.
 */
package org.elvefen.postuploader.viewmodel

sealed class MediaProcessingState {
    data object Idle : MediaProcessingState()
    data object Processing : MediaProcessingState()
    data class Error(val message: String) : MediaProcessingState()
}
