/*
 * Thrown by getApiError for code 4000; the message defaults to "Comment disabled".
 */
package org.elvefen.base.exceptions

class CommentDisabledException(message: String? = null): RuntimeException(message)
