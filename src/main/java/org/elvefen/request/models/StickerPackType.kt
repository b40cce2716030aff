/*
 * Names the three pack types by their string values.
 */
package org.elvefen.request.models

enum class StickerPackType(val value: String) {
    Free("Free"),
    Premium("Premium"),
    Paid("Paid");

    companion object {
        /**
         * The match is exact and case-sensitive, so null or unknown input such as "free" returns
         * null.
         */
        fun fromValue(value: String?): StickerPackType? {
            return values().firstOrNull {
                it.value == value
            }
        }
    }
}
