package org.signal.core.util

import android.app.PendingIntent
import android.os.Build

/** PendingIntent flags that need a version check. */
object PendingIntentFlags {

  /** FLAG_MUTABLE where the platform requires mutability to be stated (API 31+), else none. */
  @JvmStatic
  fun mutable(): Int {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
  }
}
