package org.elvefen.request.models

/**
 * Every field may be null; formattedPrice defaults to null when omitted.
 */
data class StickerPrice(
    val currency: String?,
    val amount: Float?,
    val formattedPrice: String? = null
)
