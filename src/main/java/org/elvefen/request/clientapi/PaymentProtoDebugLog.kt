/*
 * Produces log text for payment traffic. Bodies appear only when debug logging is on, routes come
 * from a formatter with a fixed fallback, and payment URLs inside messages shrink to their origin
 * plus that route. The formatter is created once and seeded with 32 random bytes.
 */
package org.elvefen.request.clientapi

import java.security.SecureRandom
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object PaymentProtoDebugLog {
    const val ENABLED = true

    /**
     * Lazy, so the random bytes are drawn only when body or route first needs the formatter.
     */
    private val formatter by lazy {
        PaymentLogFormatter(
            ByteArray(32).also { SecureRandom().nextBytes(it) },
        )
    }

    private val URL = Regex("""https?://[^\s]+""")

    fun body(
        value: Any?,
        isDebug: Boolean = false,
        enabled: Boolean = ENABLED,
    ): String? =
        if (isDebug && enabled) {
            // Any formatter exception yields the placeholder instead of failing the log call.
            runCatching { formatter.body(value) }
                .getOrDefault("<body redacted>")
        } else {
            null
        }

    fun reference(value: String?): String = "<redacted>"

    fun route(url: HttpUrl): String =
        runCatching { formatter.route(url, false) }
            .getOrDefault("/api/v2/<payment-route-redacted>")

    // Payment URLs keep only scheme, host and port, followed by the redacted route.
    fun redactHttpMessage(message: String): String =
        URL.replace(message) { match ->
            val url = match.value.toHttpUrlOrNull()
            // URLs that fail to parse, or are not payment URLs, stay exactly as matched.
            if (url == null || !url.isPaymentUrl()) {
                match.value
            } else {
                HttpUrl.Builder()
                    .scheme(url.scheme)
                    .host(url.host)
                    .port(url.port)
                    .build()
                    .toString()
                    .removeSuffix("/")
                    .plus(route(url))
            }
        }

    /**
     * The payments prefix needs its trailing slash, so /api/v2/payments alone stays unredacted.
     */
    private fun HttpUrl.isPaymentUrl(): Boolean {
        val path = encodedPath
        return path.startsWith("/api/v2/payments/") ||
            path == "/api/v2/gifts/purchase-intents" ||
            path.startsWith("/api/v2/gifts/purchase-intents/")
    }
}
