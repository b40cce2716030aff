/*
 * Maps sticker file-format strings to their enum constants.
 */
package org.elvefen.request.models

enum class StickerType(val value: String) {
	TGS("tgs"), WEBP("webp");

	companion object {
		/**
		 * The match is exact, so null or unknown input yields null.
		 */
		fun fromValue(value: String?): StickerType? = entries.find { it.value == value }
	}
}
