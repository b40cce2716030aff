package org.elvefen.postuploader.core

/**
 * The outcome of one post-upload call: the data on success, or the failure and the message to show
 * (null when there is none beyond the exception). Loading marks a call still in flight.
 */
sealed class ResultPostUpload<out T> {
    data class Success<out T>(val data: T) : ResultPostUpload<T>()

    data class Error(val exception: Exception, val message: String? = null) : ResultPostUpload<Nothing>()

    data object Loading : ResultPostUpload<Nothing>()
}
