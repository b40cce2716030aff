/*
 * Validation helpers for identifiers: machine values allow only ASCII letters, digits and the
 * three listed punctuation characters, while opaque values accept anything except control,
 * whitespace and format characters.
 */
package org.elvefen.payment.v2.domain

private const val MAX_PRODUCT_ID_LENGTH = 128

private const val MAX_ACCOUNT_ID_LENGTH = 128

private const val MAX_OBFUSCATED_ID_LENGTH = 64

private const val MAX_MACHINE_VALUE_LENGTH = 64

private const val MACHINE_PUNCTUATION = "._-"

/**
 * The default limit is 64, and an empty string is always rejected.
 */
internal fun String.isValidMachineValue(maxLength: Int = MAX_MACHINE_VALUE_LENGTH): Boolean =
    length in 1..maxLength && all { character -> character.isAsciiLetterOrDigit() || character in MACHINE_PUNCTUATION }

internal fun String.isValidOpaqueValue(maxLength: Int): Boolean =
    length in 1..maxLength && all { character ->
        !character.isISOControl() &&
            !character.isWhitespace() &&
            character.category != CharCategory.FORMAT
    }

/**
 * Explicit ranges keep non-ASCII letters and digits out, unlike Char.isLetterOrDigit.
 */
private fun Char.isAsciiLetterOrDigit(): Boolean =
    this in 'A'..'Z' || this in 'a'..'z' || this in '0'..'9'
