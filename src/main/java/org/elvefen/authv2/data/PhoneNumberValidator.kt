/*
 * Declares phone number parsing and a default normalizer that strips non-digits and caps the
 * length using the country's calling code.
 */
package org.elvefen.authv2.data

import org.elvefen.authv2.domain.CountrySelection

private const val MAX_E164_DIGITS = 15

interface PhoneNumberValidator {
    fun parsePossibleNumber(
        country: CountrySelection,
        nationalNumber: String,
    ): PhoneNumberParseResult

    fun normalizeInput(country: CountrySelection, input: String): String {
        val digits = StringBuilder()
        input.forEach { character ->
            if (character.isDigit()) {
                digits.append(character)
            }
        }
        // With callingCode "44", 13 digits are kept; a code of 15 or more characters still keeps
        // one digit.
        val maxNationalDigits = (MAX_E164_DIGITS - country.callingCode.length).coerceAtLeast(1)
        return digits.toString().take(maxNationalDigits)
    }
}
