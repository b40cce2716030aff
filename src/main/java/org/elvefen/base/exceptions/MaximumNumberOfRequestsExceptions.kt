/*
 * Thrown by getApiError for code 423; the message defaults to "Maximum number of requests".
 */
package org.elvefen.base.exceptions

class MaximumNumberOfRequestsExceptions(
    message: String? = null
): RuntimeException(message)
