/*
 * Thrown for code 9 unless the message reads as a profile-name length error.
 */
package org.elvefen.base.exceptions

class TooManyRequestsException(message: String? = null): RuntimeException(message)
