/*
 * Thrown by getApiError for codes 404, 5, 11 and 1002; the message defaults to "Not Found".
 */
package org.elvefen.base.exceptions

class NotFoundException(message: String? = null) : RuntimeException(message)
