/*
 * Holds one chosen country: its region code, calling code and display label.
 */
package org.elvefen.authv2.domain

data class CountrySelection(
    val regionCode: String,
    val callingCode: String,
    val displayName: String
)
