/*
 * Parcelable price holding a currency, a numeric amount and an optional preformatted display
 * string.
 */
package org.elvefen.request.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class StickerPrice(
    val currency: String?,
    val amount: Float?,
    val formattedPrice: String? = null
) : Parcelable
