package org.thoughtcrime.securesms.util

import android.app.ActivityManager
import android.content.Context

/** Typed access to system services (stands in for the missing host class). */
object ServiceUtil {

  @JvmStatic
  fun getActivityManager(context: Context): ActivityManager =
    context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
}
