/*
 * Supplies the current wall-clock time in epoch milliseconds as a function value.
 */
package org.elvefen.authv2.data

private object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
