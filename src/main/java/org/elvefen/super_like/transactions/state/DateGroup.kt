/*
 * Sorts a millisecond timestamp into a date section (today, yesterday, earlier this week, or a
 * localized month and year) and formats row and detail times. Every comparison is made between
 * local midnights from startOfDay and the current clock.
 */
package org.elvefen.super_like.transactions.state

import androidx.compose.runtime.Immutable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@Immutable
sealed interface DateGroup {
	data object Today : DateGroup

	data object Yesterday : DateGroup

	data object ThisWeek : DateGroup

	data class Older(val label: String) : DateGroup
}

fun dateGroupOf(timestampMillis: Long): DateGroup {
	val now = System.currentTimeMillis()
	val startOfToday = startOfDay(now)
	val startOfItemDay = startOfDay(timestampMillis)
	val dayMs = 86_400_000L

	return when {
		// Timestamps later than today, including future ones, also fall into Today.
		startOfItemDay >= startOfToday -> DateGroup.Today
		startOfItemDay >= startOfToday - dayMs -> DateGroup.Yesterday
		// Yesterday is matched first, so this covers five days. If today is the 10th, this means
		// the 5th through the 8th.
		startOfItemDay >= startOfToday - 6 * dayMs -> DateGroup.ThisWeek
		else -> {
			val fmt = SimpleDateFormat("LLLL yyyy", Locale.getDefault())
			DateGroup.Older(fmt.format(Date(timestampMillis)))
		}
	}
}

fun rowTimeLabel(timestampMillis: Long): String {
	val today = startOfDay(System.currentTimeMillis())
	val itemDay = startOfDay(timestampMillis)
	// Items from today show a clock time, and earlier items show the day and short month.
	val pattern = if (itemDay >= today) "HH:mm" else "d MMM"
	return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(timestampMillis))
}

fun fullDateTimeLabel(timestampMillis: Long): String {
	return SimpleDateFormat("d MMMM yyyy, HH:mm", Locale.getDefault())
		.format(Date(timestampMillis))
}

// Midnight (local time zone) of the day containing the given instant.
private fun startOfDay(timeMillis: Long): Long {
	val cal = Calendar.getInstance().apply {
		timeInMillis = timeMillis
		set(Calendar.HOUR_OF_DAY, 0)
		set(Calendar.MINUTE, 0)
		set(Calendar.SECOND, 0)
		set(Calendar.MILLISECOND, 0)
	}
	return cal.timeInMillis
}
