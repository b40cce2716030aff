package org.thoughtcrime.securesms.util

import android.content.Context
import android.util.TypedValue

/** Theme lookups (stands in for the missing host class). */
object ThemeUtil {

  /** True when the context's theme is a dark one (its isLightTheme attribute is false). */
  @JvmStatic
  fun isDarkTheme(context: Context): Boolean {
    val value = TypedValue()
    return if (context.theme.resolveAttribute(androidx.appcompat.R.attr.isLightTheme, value, true)) {
      value.data == 0
    } else {
      DynamicTheme.isDarkTheme(context)
    }
  }
}
