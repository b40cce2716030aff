/*
 * Thrown by getApiError for code 3005; the message defaults to "User blocked".
 */
package org.elvefen.base.exceptions

class UserBlockedException(message: String? = null): RuntimeException(message)
