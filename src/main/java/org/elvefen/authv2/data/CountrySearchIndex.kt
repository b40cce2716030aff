/*
 * Filters a fixed country list by a free-text query, matching a calling-code prefix or a substring
 * of any name term. Terms are built once per country at construction, and both terms and query are
 * normalized so accents and case don't matter.
 */
package org.elvefen.authv2.data

import org.elvefen.authv2.domain.CountrySelection
import java.text.Normalizer
import java.util.Locale

internal class CountrySearchIndex(countries: List<CountrySelection>) {
    /**
     * A blank query returns this copy in its original order.
     */
    private val countries = countries.toList()
    private val entries = this.countries.map(::createEntry)

    fun search(rawQuery: String): List<CountrySelection> {
        // A leading + is dropped, so "+49" matches calling code "49".
        val normalizedQuery = normalize(rawQuery.trim().removePrefix("+"))
        if (normalizedQuery.isBlank()) return countries

        return entries
            .asSequence()
            .filter { entry ->
                entry.country.callingCode.startsWith(normalizedQuery) ||
                    entry.terms.any { it.contains(normalizedQuery) }
            }
            .map(SearchEntry::country)
            .toList()
    }

    private fun createEntry(country: CountrySelection): SearchEntry {
        val regionLocale = Locale("", country.regionCode)
        val terms = buildSet {
            add(normalize(country.displayName))
            add(normalize(regionLocale.getDisplayCountry(Locale.ENGLISH)))
            add(normalize(country.regionCode))
            // isO3Country throws when no three-letter code exists, and that term is then skipped.
            runCatching { regionLocale.isO3Country }.getOrNull()?.let { add(normalize(it)) }
        }.filterNot { it.isBlank() }
        return SearchEntry(country = country, terms = terms)
    }

    private data class SearchEntry(
        val country: CountrySelection,
        val terms: List<String>
    )

    private companion object {
        val COMBINING_MARKS = Regex("\\p{M}+")

        // Strips diacritics and lowercases so matching ignores accents and case
        fun normalize(value: String): String {
            // NFD splits "ç" into "c" plus a combining mark, which the regex removes, so "Curaçao"
            // becomes "curacao".
            return Normalizer.normalize(value, Normalizer.Form.NFD)
                .replace(COMBINING_MARKS, "")
                .lowercase(Locale.ROOT)
        }
    }
}
