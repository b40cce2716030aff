/*
 * Thrown by getApiError for codes 401 and 16; the message defaults to "Unauthenticated".
 */
package org.elvefen.base.exceptions

class UnauthenticatedException(message: String? = null) : RuntimeException(message)
