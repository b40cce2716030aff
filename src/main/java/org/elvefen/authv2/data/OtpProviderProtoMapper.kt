/*
 * Builds the country-scoped provider request and turns its response into a catalog that holds only
 * validated data. createRequest and map both normalize region codes the same way. map sends each
 * provider option through mapOption, which checks and cleans its text, icon URL and colors. Icon
 * checks use the host allowlists, which are normalized once at construction and shared by every
 * call.
 */
package org.elvefen.authv2.data

import clientapi.auth.v1.ListOtpProvidersByCountryRequest
import clientapi.auth.v1.ListOtpProvidersByCountryResponse
import clientapi.auth.v1.OtpAccessPolicy
import clientapi.auth.v1.OtpCountryProviderOption
import clientapi.auth.v1.OtpProvider
import java.net.URI
import java.util.Locale
import org.elvefen.authv2.domain.OtpProviderAccessPolicy
import org.elvefen.authv2.domain.OtpProviderCatalog
import org.elvefen.authv2.domain.OtpProviderKind
import org.elvefen.authv2.domain.OtpProviderOption

/** Converts country-scoped provider metadata to a validated provider catalog. */
class OtpProviderProtoMapper(
  allowedIconHosts: Set<String>,
  allowedIconDomainSuffixes: Set<String> = emptySet(),
) {
  /**
   * Entries are normalized the same way as URI hosts, so case and trailing dots do not matter, and
   * blank entries are dropped.
   */
  private val allowedIconHosts = allowedIconHosts.mapNotNull(::normalizeHost).toSet()
  private val allowedIconDomainSuffixes =
    allowedIconDomainSuffixes.mapNotNull(::normalizeHost).toSet()

  /**
   * Returns null unless the trimmed, uppercased input is exactly two ASCII letters. For example, "
   * us " becomes "US", while "USA" or "U1" gives null.
   */
  fun createRequest(countryRegionCode: String): ListOtpProvidersByCountryRequest? =
    normalizeRegionCode(countryRegionCode)?.let(::ListOtpProvidersByCountryRequest)

  fun map(response: ListOtpProvidersByCountryResponse): OtpProviderCatalog {
    val seen = mutableSetOf<OtpProviderKind>()
    // The filter runs after mapNotNull, so only valid options count. Set.add returns false for a
    // kind already seen, so the first option of each kind wins, in response order.
    val options =
      response.providers.mapNotNull(::mapOption).filter { seen.add(it.provider) }
    val region = normalizeRegionCode(response.country_iso2)
    // A code outside 1..999, such as 0 or 1000, becomes null rather than a string.
    val callingCode =
      response.country_calling_code
        .takeIf { it in MIN_CALLING_CODE..MAX_CALLING_CODE }
        ?.toString()
    return OtpProviderCatalog(region, callingCode, options)
  }

  private fun mapOption(option: OtpCountryProviderOption): OtpProviderOption? {
    val provider = option.provider.toDomain() ?: return null
    val access = option.access_policy.toDomain() ?: return null
    val details = option.info?.button_details
    val fallback = provider.fallbackTitle()
    // A missing title turns into an empty string, which sanitizeText returns as null, so the
    // fallback title is used instead.
    val title = details?.title.orEmpty().sanitizeText(MAX_TITLE_LENGTH) ?: fallback
    // The name is dropped when it matches the title ignoring case. For example, a name "sms" with
    // the title "SMS" gives null.
    val name =
      option.info?.name.orEmpty().sanitizeText(MAX_PROVIDER_NAME_LENGTH)
        ?.takeUnless { it.equals(title, ignoreCase = true) }
    // Both colors must parse, or both are null, so a text color never appears without its
    // background.
    val colors = validateColorPair(details?.color.orEmpty(), details?.text_color.orEmpty())
    return OtpProviderOption(
      id = provider.stableId,
      provider = provider,
      accessPolicy = access,
      title = title,
      providerName = name,
      iconUrl = validateIconUrl(details?.icon_url.orEmpty()),
      backgroundColor = colors?.background,
      textColor = colors?.text,
    )
  }

  /** Accepts only bounded HTTPS URLs without userinfo or fragment on an allowed host. */
  private fun validateIconUrl(rawUrl: String): String? {
    val value = rawUrl.trim()
    if (value.isEmpty() || value.length > MAX_ICON_URL_LENGTH) return null
    // If no allowlist is configured, every icon URL is rejected.
    if (allowedIconHosts.isEmpty() && allowedIconDomainSuffixes.isEmpty()) return null
    // The URI constructor throws on malformed input, and this throw becomes null. A relative URL
    // has no host, so the next line rejects it.
    val uri = runCatching { URI(value) }.getOrNull() ?: return null
    val host = uri.host?.let(::normalizeHost) ?: return null
    val port = uri.port
    if (
      !uri.scheme.equals("https", ignoreCase = true) ||
      uri.userInfo != null ||
      uri.fragment != null ||
      (port != -1 && port != HTTPS_PORT) ||
      !isAllowedIconHost(host)
    ) {
      return null
    }
    // Returns the trimmed input as given, not a rebuilt or lowercased URL.
    return value
  }

  private fun isAllowedIconHost(host: String): Boolean {
    if (host in allowedIconHosts) return true
    // A suffix must match on a label boundary. With the suffix "cdn.example", "img.cdn.example"
    // passes but "badcdn.example" does not.
    return allowedIconDomainSuffixes.any { suffix -> host == suffix || host.endsWith(".$suffix") }
  }

  private fun validateColorPair(background: String, text: String): ValidatedColors? {
    val normalizedBackground = parseProviderColor(background) ?: return null
    val normalizedText = parseProviderColor(text) ?: return null
    return ValidatedColors(normalizedBackground, normalizedText)
  }

  private fun parseProviderColor(value: String): String? {
    val normalized = value.trim().uppercase(Locale.US)
    if (normalized.length != RGB_HEX_LENGTH && normalized.length != RGBA_HEX_LENGTH) return null
    if (normalized.firstOrNull() != '#') return null
    if (normalized.drop(1).any { it !in HEX_DIGITS }) return null
    // An opaque alpha is dropped: "#aabbccff" becomes "#AABBCCFF" and then "#AABBCC". "#AABBCC80"
    // is kept as nine characters.
    return if (
      normalized.length == RGBA_HEX_LENGTH &&
      normalized.endsWith("FF")
    ) {
      normalized.substring(0, RGB_HEX_LENGTH)
    } else {
      normalized
    }
  }

  /**
   * Collapses each run of whitespace into one space and cuts the output at maxLength. Returns null
   * when nothing visible remains.
   */
  private fun String.sanitizeText(maxLength: Int): String? {
    val output = StringBuilder(minOf(length, maxLength))
    var pendingSpace = false
    for (character in this) {
      when {
        // Non-whitespace ISO control characters and format characters (including bidi controls)
        // are dropped.
        (character.isISOControl() && !character.isWhitespace()) ||
          character.category == CharCategory.FORMAT -> Unit
        // A space is only marked as pending after some output exists, so leading whitespace is
        // dropped. The space is written only when a later character arrives.
        character.isWhitespace() -> pendingSpace = output.isNotEmpty()
        // Once the limit is reached, later characters are skipped, but the loop still runs to the
        // end of the string.
        output.length >= maxLength -> Unit
        else -> {
          // The pending space counts toward the limit before the character itself is appended.
          if (pendingSpace && output.length < maxLength) output.append(' ')
          if (output.length < maxLength) output.append(character)
          pendingSpace = false
        }
      }
    }
    return output.toString().takeIf { it.isNotEmpty() }
  }

  private fun normalizeRegionCode(value: String): String? =
    value.trim().uppercase(Locale.US).takeIf { candidate ->
      candidate.length == REGION_CODE_LENGTH && candidate.all { it in 'A'..'Z' }
    }

  private fun normalizeHost(value: String): String? =
    value.trim().trimEnd('.').lowercase(Locale.US).takeIf(String::isNotEmpty)

  /**
   * UNSPECIFIED maps to null, which makes mapOption drop the option.
   */
  private fun OtpProvider.toDomain(): OtpProviderKind? =
    when (this) {
      OtpProvider.OTP_PROVIDER_TELEGRAM -> OtpProviderKind.TELEGRAM
      OtpProvider.OTP_PROVIDER_SMS -> OtpProviderKind.SMS
      OtpProvider.OTP_PROVIDER_VIBER -> OtpProviderKind.VIBER
      OtpProvider.OTP_PROVIDER_WHATSAPP -> OtpProviderKind.WHATSAPP
      OtpProvider.OTP_PROVIDER_UNSPECIFIED -> null
    }

  private fun OtpAccessPolicy.toDomain(): OtpProviderAccessPolicy? =
    when (this) {
      OtpAccessPolicy.OTP_ACCESS_POLICY_FREE -> OtpProviderAccessPolicy.FREE
      OtpAccessPolicy.OTP_ACCESS_POLICY_PREMIUM -> OtpProviderAccessPolicy.PREMIUM
      OtpAccessPolicy.OTP_ACCESS_POLICY_UNSPECIFIED -> null
    }

  /**
   * Used when the button title is missing or sanitizes to nothing.
   */
  private fun OtpProviderKind.fallbackTitle(): String =
    when (this) {
      OtpProviderKind.TELEGRAM -> "Telegram"
      OtpProviderKind.SMS -> "SMS"
      OtpProviderKind.VIBER -> "Viber"
      OtpProviderKind.WHATSAPP -> "WhatsApp"
    }

  private data class ValidatedColors(val background: String, val text: String)

  private companion object {
    const val MAX_PROVIDER_NAME_LENGTH = 72
    const val MAX_TITLE_LENGTH = 48
    const val MAX_ICON_URL_LENGTH = 2048
    const val HTTPS_PORT = 443
    const val REGION_CODE_LENGTH = 2
    const val MIN_CALLING_CODE = 1
    const val MAX_CALLING_CODE = 999
    /**
     * Both lengths include the leading '#': "#RRGGBB" and "#RRGGBBAA".
     */
    const val RGB_HEX_LENGTH = 7
    const val RGBA_HEX_LENGTH = 9
    const val HEX_DIGITS = "0123456789ABCDEF"
  }
}
