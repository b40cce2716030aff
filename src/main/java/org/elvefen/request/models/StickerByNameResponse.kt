package org.elvefen.request.models

/**
 * One sticker pack with its stickers, as GET pack/by_name and pack/by_id answer.
 */
data class StickerByNameResponse(val pack: StickerPack?)
