/*
 * Supplies the current wall-clock time in epoch milliseconds as a callable function.
 */
package org.elvefen.payment.v2.domain

internal object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
