package org.elvefen.base.exceptions

/**
 * Network exception.
 */
class NetworkException(
    message: String? = null,
    cause: Throwable? = null,
): RuntimeException(message, cause)
