/*
 * Suspends the calling coroutine for the given number of milliseconds.
 */
package org.elvefen.payment.v2.gift

import kotlinx.coroutines.delay

internal suspend fun delayMillis(value: Long) {
    delay(value)
}
