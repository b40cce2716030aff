/*
 * Thrown for code 10; unlike its siblings, the message argument has no default.
 */
package org.elvefen.base.exceptions

class UpdateProfileLimitException(message: String?) : RuntimeException(message)
