/*
 * Turns libphonenumber's supported regions into CountrySelection values, each pairing a region
 * code with its calling code and a name for the given locale. Every lookup passes through find,
 * which rejects blank input and uppercases the region, then through toSelection, which drops
 * regions without a calling code.
 */
package org.elvefen.authv2.data

import com.google.i18n.phonenumbers.PhoneNumberUtil
import org.elvefen.authv2.domain.CountrySelection
import java.util.Locale

object CountryCatalog {

    private const val DEFAULT_REGION = "US"
    private const val UNKNOWN_REGION = "ZZ"

    data class PhoneNumberPrefill(
        val country: CountrySelection,
        val nationalNumber: String
    )

    fun default(locale: Locale = Locale.getDefault()): CountrySelection {
        /**
         * A locale without a resolvable country falls back to US.
         */
        return find(region = locale.country, locale = locale)
            ?: find(region = DEFAULT_REGION, locale = locale)!!
    }

    fun default(preferredRegions: Iterable<String>, locale: Locale = Locale.getDefault()): CountrySelection {
        // Preferred regions are tried in order and the first that resolves wins; blank or unknown
        // ones are skipped.
        preferredRegions.forEach { region ->
            find(region = region, locale = locale)?.let { return it }
        }
        return default(locale = locale)
    }

    fun all(locale: Locale = Locale.getDefault()): List<CountrySelection> {
        val phoneNumberUtil = PhoneNumberUtil.getInstance()
        return phoneNumberUtil.supportedRegions
            .asSequence()
            .mapNotNull { region -> toSelection(phoneNumberUtil = phoneNumberUtil, region = region, locale = locale) }
            .distinctBy(CountrySelection::regionCode)
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.displayName })
            .toList()
    }

    fun fromE164(e164: String?, locale: Locale = Locale.getDefault()): PhoneNumberPrefill? {
        if (e164.isNullOrBlank()) {
            return null
        }

        val phoneNumberUtil = PhoneNumberUtil.getInstance()
        // With the unknown region as the default, only numbers written with + and a country code
        // parse; any parse exception becomes null.
        val parsedNumber = runCatching { phoneNumberUtil.parse(e164, UNKNOWN_REGION) }.getOrNull()
            ?: return null
        val region = phoneNumberUtil.getRegionCodeForNumber(parsedNumber) ?: return null
        val country = find(region = region, locale = locale) ?: return null
        // The parsed calling code has to agree with the one resolved for the region
        if (parsedNumber.countryCode.toString() != country.callingCode) {
            return null
        }

        return PhoneNumberPrefill(
            country = country,
            nationalNumber = phoneNumberUtil.getNationalSignificantNumber(parsedNumber)
        )
    }

    private fun find(region: String?, locale: Locale): CountrySelection? {
        if (region.isNullOrBlank()) {
            return null
        }
        val phoneNumberUtil = PhoneNumberUtil.getInstance()
        return toSelection(
            phoneNumberUtil = phoneNumberUtil,
            region = region.uppercase(Locale.US),
            locale = locale
        )
    }

    private fun toSelection(
        phoneNumberUtil: PhoneNumberUtil,
        region: String,
        locale: Locale
    ): CountrySelection? {
        val callingCode = phoneNumberUtil.getCountryCodeForRegion(region)
        // Unknown regions get calling code 0 and yield no selection.
        if (callingCode <= 0) {
            return null
        }

        val displayName = Locale("", region)
            .getDisplayCountry(locale)
            .ifBlank { region }

        return CountrySelection(
            regionCode = region,
            callingCode = callingCode.toString(),
            displayName = displayName
        )
    }
}
