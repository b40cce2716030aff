package org.thoughtcrime.securesms.util

import android.content.Context
import org.thoughtcrime.securesms.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Short relative times for lists (stands in for the missing host class): "Now", minutes, hours,
 * then the weekday within a week, the date within the year, and the full date before that.
 */
object DateUtils {

  @JvmStatic
  fun getBriefRelativeTimeSpanString(c: Context, locale: Locale, timestamp: Long): String {
    val elapsed = System.currentTimeMillis() - timestamp
    return when {
      elapsed < TimeUnit.MINUTES.toMillis(1) -> c.getString(R.string.DateUtils_just_now)
      elapsed < TimeUnit.HOURS.toMillis(1) -> {
        val minutes = TimeUnit.MILLISECONDS.toMinutes(elapsed).toInt()
        c.resources.getString(R.string.DateUtils_minutes_ago, minutes)
      }
      elapsed < TimeUnit.DAYS.toMillis(1) -> {
        val hours = TimeUnit.MILLISECONDS.toHours(elapsed).toInt()
        c.resources.getQuantityString(R.plurals.hours_ago, hours, hours)
      }
      elapsed < TimeUnit.DAYS.toMillis(6) -> format("EEE", locale, timestamp)
      isSameYear(timestamp) -> format("MMM d", locale, timestamp)
      else -> format("MMM d, yyyy", locale, timestamp)
    }
  }

  private fun format(pattern: String, locale: Locale, timestamp: Long): String =
    SimpleDateFormat(pattern, locale).format(timestamp)

  private fun isSameYear(timestamp: Long): Boolean {
    val then = Calendar.getInstance().apply { timeInMillis = timestamp }
    return then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)
  }
}
