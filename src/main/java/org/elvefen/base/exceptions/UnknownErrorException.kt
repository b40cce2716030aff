/*
 * Thrown by getApiError for any code that no other branch matches.
 */
package org.elvefen.base.exceptions

class UnknownErrorException(message: String? = null) : RuntimeException(message)
