/*
 * Thrown by getApiError for codes 403 and 7; the message defaults to "Permission Denied".
 */
package org.elvefen.base.exceptions

class PermissionDeniedException(message: String? = null) : RuntimeException(message)
