/*
 * Thrown by getApiError for code 3004; the message defaults to "Commenting Blocked".
 */
package org.elvefen.base.exceptions

class CommentingBlockedException(message: String? = null): RuntimeException(message)
