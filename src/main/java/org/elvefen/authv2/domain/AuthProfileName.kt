/*
 * Provides stateless helpers that filter, normalize and validate a profile name string.
 */
package org.elvefen.authv2.domain

object AuthProfileName {
    const val MAX_LENGTH = 64

    private val WHITESPACE = Regex("\\s+")

    /**
     * Drops control and format characters before truncating, so those characters never count
     * toward the 64-character limit.
     */
    fun forEditing(value: String): String =
        value.filterNot { it.isISOControl() || it.category == CharCategory.FORMAT }
            .take(MAX_LENGTH)

    fun normalized(value: String): String =
        value.trim().replace(WHITESPACE, " ")

    /**
     * Input made only of whitespace normalizes to an empty string and so is invalid.
     */
    fun isValid(value: String): Boolean =
        normalized(value).isNotEmpty()
}
