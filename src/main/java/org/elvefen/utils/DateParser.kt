/*
 * Converts UTC timestamps in ISO-style text to epoch milliseconds and returns null or 0 instead of
 * throwing on bad input. Each call builds its own SimpleDateFormat, so no formatter is shared
 * between threads.
 */
package org.elvefen.utils

import android.annotation.SuppressLint
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class DateParser {

    @SuppressLint
    fun getDateTimeInMilliseconds(date: String?) : Long? {
        val dateTime = date ?: return null
        if (dateTime.isBlank()) return null
        val pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'"
        val simpleDateFormat = SimpleDateFormat(pattern, java.util.Locale.US)
        simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        return try {
            // The six fraction digits are microseconds: only the first three (milliseconds) are read.
            val mDate = simpleDateFormat.parse(dateTime.replace(Regex("(\\.\\d{3})\\d{3}Z$"), "$1Z"))
            mDate?.time
        } catch (ex: Exception) {
            null
        }
    }

    /**
     * Returns Date.time, which is milliseconds since the epoch, for text without a fraction.
     * Unparsable input gives 0.
     */
    fun getDateTimeInSeconds(date: String): Long {
        val pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'"

        val simpleDateFormat = SimpleDateFormat(pattern)
        simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        return try {
            val mDate = simpleDateFormat.parse(date)
            mDate?.time ?: 0
        } catch (ex: Exception) {
            0
        }
    }
}
