/*
 * Turns a budget sum and coefficient into a "min - max" reach string: sum 40 with k 1.0 gives 1000
 * * 40 / 5 = 8000 views, so "6000 - 8000".
 */
package org.elvefen.targeting.view.components

object Config {
    const val limit = 10
    private const val THOUSAND_CLICK = 1000
    private const val PERCENTAGE = 0.75
    private const val BCPM = 5

    fun calculate(sum: Int, k: Float): String {
        val view = THOUSAND_CLICK * sum / calculateCPM(BCPM, k)
        val min = (view * PERCENTAGE).toInt()
        val max = view.toInt()
        return "$min - $max"
    }

    private fun calculateCPM(bcpm: Int, k: Float): Float = bcpm * k
}
