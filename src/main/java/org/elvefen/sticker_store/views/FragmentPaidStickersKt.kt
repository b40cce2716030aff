package org.elvefen.sticker_store.views

/**
 * Type value sent with every paid-sticker list request.
 */
private const val PAID_STICKERS = "paid"
