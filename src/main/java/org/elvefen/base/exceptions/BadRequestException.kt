/*
 * Thrown by getApiError for codes 400 and 3; the message defaults to "Bad Request".
 */
package org.elvefen.base.exceptions

class BadRequestException(message: String? = null) : RuntimeException(message)
