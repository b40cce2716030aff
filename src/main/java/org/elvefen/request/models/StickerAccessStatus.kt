package org.elvefen.request.models

/**
 * A user's access to a sticker pack, as the server sends it in StickerPack.accessStatus: not added
 * (or not bought), added, payment pending, bought but not added.
 */
enum class StickerAccessStatus(val value: Int) {
    INACTIVE(0), ACTIVE(1), WAITING(2), AVAILABLE(3);

    companion object {
        /**
         * Unknown values return null.
         */
        fun fromValue(value: Int?): StickerAccessStatus? = entries.find { it.value == value }
    }
}
