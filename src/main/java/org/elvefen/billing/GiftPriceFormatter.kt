package org.elvefen.billing

import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import org.elvefen.request.models.PaymentOfferPrice

/**
 * Formats the amount as a TMT price, falling back to the trimmed price text when the amount is missing or invalid.
 */
fun PaymentOfferPrice?.formatGiftPrice(locale: Locale = Locale.getDefault()): String {
  // Null, NaN, infinite or negative amounts fall back to priceText. A null receiver yields "".
  val raw = this?.amount?.takeIf { it.isFinite() && it >= 0f }
  if (raw == null) {
    return this?.priceText?.trim().orEmpty()
  }

  // Float.toString avoids binary noise, so 19.9f gives "19.9 TMT". For 20.0f the scale is -1 and
  // is clamped to 0, giving "20 TMT".
  val decimal = BigDecimal(raw.toString()).stripTrailingZeros()
  val formatter = DecimalFormat("0", DecimalFormatSymbols.getInstance(locale)).apply {
    isGroupingUsed = false
    maximumFractionDigits = decimal.scale().coerceAtLeast(0)
  }

  return "${formatter.format(decimal)} TMT"
}
