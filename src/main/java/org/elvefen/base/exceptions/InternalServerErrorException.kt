/*
 * Thrown by getApiError for codes 500 to 599, 13 and 1000.
 */
package org.elvefen.base.exceptions

class InternalServerErrorException(
    message: String? = null
): RuntimeException(message)
