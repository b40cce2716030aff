package org.elvefen.postuploader.core

/**
 * Outcome of one post-upload step (initiate, file upload, confirm, status). Errors are returned,
 * not thrown, so callers decide with a `when` over the three cases.
 */
sealed class ResultPostUpload<out T> {
    data class Success<out T>(val data: T) : ResultPostUpload<T>()

    /**
     * [message] is the text for the user (the HTTP status message or the exception's); the
     * exception itself is kept so callers can tell a [org.elvefen.postuploader.exceptions.PostLimitException] apart.
     */
    data class Error(val exception: Exception, val message: String? = null) : ResultPostUpload<Nothing>()

    data object Loading : ResultPostUpload<Nothing>()
}
