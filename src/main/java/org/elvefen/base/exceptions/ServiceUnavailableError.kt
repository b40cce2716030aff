/*
 * Thrown by getApiError for code 4; the message defaults to "Service unavailable".
 */
package org.elvefen.base.exceptions

class ServiceUnavailableError(message: String? = null) : RuntimeException(message)
