/*
 * Parse outcome: formatted E.164 and display strings, or an impossible number.
 */
package org.elvefen.authv2.data

sealed interface PhoneNumberParseResult {
  data class Possible(
    val e164: String,
    val internationalDisplay: String
  ) : PhoneNumberParseResult

  data object Impossible : PhoneNumberParseResult
}
