/*
 * Thrown by getApiError for code 1003; the default message names a daily limit.
 */
package org.elvefen.base.exceptions

class LimitExceededException(
    message: String? = null
): RuntimeException(message)
