package org.elvefen.utils

import java.util.Locale

/** Counters as the feeds show them. */
object PostUtil {
    /** 999 as "999", 1 200 as "1.2K", 3 400 000 as "3.4M", 2 000 000 000 as "2B"; one decimal, ".0" dropped. */
    @JvmStatic
    fun prettyCount(count: Number): String {
        val value = count.toLong()
        if (value < 1_000) return value.toString()
        val (scaled, suffix) = when {
            value < 1_000_000 -> value / 1_000.0 to "K"
            value < 1_000_000_000 -> value / 1_000_000.0 to "M"
            else -> value / 1_000_000_000.0 to "B"
        }
        // Truncated, not rounded, so 999 999 reads "999.9K" rather than "1000K".
        val truncated = Math.floor(scaled * 10) / 10
        val text = String.format(Locale.US, "%.1f", truncated).removeSuffix(".0")
        return text + suffix
    }

    /** A visit count for a small badge: up to 99 as is, above that "99+". */
    @JvmStatic
    fun moreHundredCount(count: Int): String = if (count > 99) "99+" else count.toString()
}
