package org.elvefen.transfer.ui

/**
 * Immutable screen content; by default there is no primary action and both optional flags are off.
 */
internal data class TransferContent(
    val title: Int,
    val description: Int,
    val primaryAction: Int? = null,
    val showCancel: Boolean = false,
    val showCodeMismatch: Boolean = false
)
