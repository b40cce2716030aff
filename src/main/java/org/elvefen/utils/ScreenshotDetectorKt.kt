@file:JvmName("ScreenshotDetectorKt")

package org.elvefen.utils

import android.database.Cursor

/**
 * getColumnIndex gives -1 for a column not in the projection. That case and SQL NULL both return
 * null instead of throwing.
 */
internal fun Cursor.getStringOrNull(columnName: String): String? {
    val index = getColumnIndex(columnName)
    return if (index >= 0 && !isNull(index)) getString(index) else null
}

internal fun Cursor.getLongOrNull(columnName: String): Long? {
    val index = getColumnIndex(columnName)
    return if (index >= 0 && !isNull(index)) getLong(index) else null
}

internal fun Cursor.getIntOrNull(columnName: String): Int? {
    val index = getColumnIndex(columnName)
    return if (index >= 0 && !isNull(index)) getInt(index) else null
}
