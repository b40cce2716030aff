package org.elvefen.request.models

/**
 * The "for you" sections of the sticker store; callers pass the ordinal as the section's pack
 * type (0 = new packs, 1 = popular packs).
 */
enum class StickerCollectionType {
    NEW, Popular
}
