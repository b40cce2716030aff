/*
 * A process-wide semaphore that lets at most three coroutines hold a permit at once.
 */
package org.elvefen.payment.v2.domain

import kotlinx.coroutines.sync.Semaphore

object PaymentRecoveryConcurrency {
    val permits: Semaphore = Semaphore(permits = 3)
}
