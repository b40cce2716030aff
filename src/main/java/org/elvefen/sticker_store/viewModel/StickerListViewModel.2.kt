package org.elvefen.sticker_store.viewModel

/**
 * Pack pricing tiers as plain lowercase string keys.
 */
private const val FREE = "free"
private const val Premium = "premium"
private const val Paid = "paid"
