/*
 * Thrown by getApiError for code 3003; the message defaults to "User blocked by system".
 */
package org.elvefen.base.exceptions

class UserBlockedBySystemException(message: String? = null): RuntimeException(message)
