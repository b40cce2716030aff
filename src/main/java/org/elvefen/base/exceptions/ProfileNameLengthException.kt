/*
 * Thrown for code 9 when the message mentions "Profile name" and a length word.
 */
package org.elvefen.base.exceptions

class ProfileNameLengthException(message: String? = null) : RuntimeException(message)
