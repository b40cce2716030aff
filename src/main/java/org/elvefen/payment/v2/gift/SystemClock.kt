/*
 * Wall-clock millisecond source usable wherever a () -> Long time function is expected.
 */
package org.elvefen.payment.v2.gift

internal object SystemClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
