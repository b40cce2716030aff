/*
 * Declares the suspending catalog lookup and derives icon host names from URL strings.
 */
package org.elvefen.authv2.data

import java.net.URI
import java.util.Locale

/** Loads the OTP provider catalog for a country region code. */
internal interface OtpProviderCatalogGateway {
    suspend fun getProviders(countryRegionCode: String): OtpProviderCatalogResult
}

/** First-party domain suffixes for provider icons. */
val LINK_OWNED_ICON_DOMAIN_SUFFIXES = setOf("provider-icons.example", "messaging-app.example")

fun trustedOtpProviderIconHosts(vararg baseUrls: String): Set<String> =
    baseUrls.mapNotNull { value ->
        runCatching { URI(value) }.getOrNull()
            ?.takeIf { "https".equals(it.scheme, ignoreCase = true) && it.userInfo == null }
            ?.host
            ?.lowercase(Locale.US)
            ?.trimEnd('.')
    }.toSet()

/**
 * A parse failure or missing host becomes "remote", so the result is never blank.
 */
internal fun safeIconHost(url: String): String =
    runCatching { URI(url).host.orEmpty() }
        .getOrDefault("")
        .ifBlank { "remote" }
