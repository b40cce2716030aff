/*
 * Parses a national number for the chosen country with libphonenumber. It returns the number's
 * E.164 and international display forms only when the number is possible and its parsed calling
 * code matches the country's. Blank input and parse errors both yield Impossible.
 */
package org.elvefen.authv2.data

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import org.elvefen.authv2.domain.CountrySelection

object LibPhoneNumberValidator : PhoneNumberValidator {
    /**
     * Lazy, so the shared util instance is fetched on first parse.
     */
    private val phoneNumberUtil by lazy(PhoneNumberUtil::getInstance)

    override fun parsePossibleNumber(
        country: CountrySelection,
        nationalNumber: String
    ): PhoneNumberParseResult {
        if (nationalNumber.isBlank()) return PhoneNumberParseResult.Impossible
        return try {
            val parsed = phoneNumberUtil.parse(nationalNumber, country.regionCode)
            // A number typed with an explicit plus prefix for another country parses under that
            // country's code and is rejected here by the mismatch.
            if (parsed.countryCode.toString() != country.callingCode || !phoneNumberUtil.isPossibleNumber(parsed)) {
                return PhoneNumberParseResult.Impossible
            }
            val e164 = phoneNumberUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164)
            val ui = phoneNumberUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
            PhoneNumberParseResult.Possible(e164, ui)
        } catch (_: NumberParseException) {
            PhoneNumberParseResult.Impossible
        }
    }
}
