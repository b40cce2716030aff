package org.elvefen.postuploader.exceptions

/**
 * Post limit exception.
 * Contains the limit value for display to the user.
 */
class PostLimitException(
    message: String? = null,
    val limit: String? = null
) : Exception(message)
