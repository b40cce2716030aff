/*
 * Suspends the calling coroutine for the given milliseconds without blocking its thread.
 */
package org.elvefen.payment.v2.domain

import kotlinx.coroutines.delay

internal suspend fun delayForMillis(millis: Long) {
    delay(millis)
}
