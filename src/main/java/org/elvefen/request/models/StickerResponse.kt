/*
 * Holds one page of sticker packs and a paging cursor; either may be null.
 */
package org.elvefen.request.models

data class StickerResponse(val packs: List<StickerPack>?, val cursor: String?)
