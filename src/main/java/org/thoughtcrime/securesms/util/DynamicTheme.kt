package org.thoughtcrime.securesms.util

import android.content.Context
import android.content.res.Configuration

/** The app's light or dark theme (stands in for the missing host class), following the device's night mode. */
object DynamicTheme {

  @JvmStatic
  fun isDarkTheme(context: Context): Boolean =
    (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
}
