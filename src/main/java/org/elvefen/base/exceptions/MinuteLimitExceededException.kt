/*
 * Thrown by getApiError for code 1004; the message defaults to a minute-or-second limit.
 */
package org.elvefen.base.exceptions

class MinuteLimitExceededException(
    message: String? = null
): RuntimeException(message)
