/*
 * Limits a Google Play read to fifteen seconds and returns a caller-supplied fallback when it
 * times out.
 */
package org.elvefen.payment.v2.data

import kotlinx.coroutines.withTimeoutOrNull

internal const val GOOGLE_PLAY_READ_TIMEOUT_MILLIS = 15_000L

/**
 * If T is nullable, a block that returns null also yields timeoutResult, because the elvis
 * operator cannot tell that apart from a timeout.
 */
internal suspend fun <T> awaitGooglePlayRead(
    timeoutResult: T,
    block: suspend () -> T,
): T =
    withTimeoutOrNull(GOOGLE_PLAY_READ_TIMEOUT_MILLIS) { block() } ?: timeoutResult
