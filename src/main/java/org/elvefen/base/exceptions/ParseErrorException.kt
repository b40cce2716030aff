package org.elvefen.base.exceptions

/**
 * Parse error exception.
 */
class ParseErrorException(message: String? = null): RuntimeException(message)
