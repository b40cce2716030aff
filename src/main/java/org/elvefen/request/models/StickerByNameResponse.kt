package org.elvefen.request.models

/**
 * One sticker pack looked up by id or by name; null when the answer carries none.
 */
data class StickerByNameResponse(val pack: StickerPack?)
