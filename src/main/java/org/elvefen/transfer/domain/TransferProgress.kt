/*
 * Transfer progress counts; construction throws if a count is negative or a non-null fraction lies
 * outside 0 to 1.
 */
package org.elvefen.transfer.domain

data class TransferProgress(
    val completedItems: Long = 0,
    val estimatedItems: Long = 0,
    val fraction: Float? = null,
) {
    init {
        require(completedItems >= 0)
        require(estimatedItems >= 0)
        require(fraction == null || fraction in 0f..1f)
    }
}
