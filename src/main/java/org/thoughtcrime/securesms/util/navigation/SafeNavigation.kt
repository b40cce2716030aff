package org.thoughtcrime.securesms.util.navigation

import android.os.Bundle
import androidx.annotation.IdRes
import androidx.navigation.NavController
import org.signal.core.util.logging.Log

/**
 * Navigation that ignores an action the current destination does not have (stands in for the
 * missing host class): a double tap or a tap during a transition would otherwise navigate from
 * the wrong destination and crash.
 */
object SafeNavigation {

  private val TAG = Log.tag(SafeNavigation::class.java)

  @JvmStatic
  @JvmOverloads
  fun safeNavigate(navController: NavController, @IdRes resId: Int, arguments: Bundle? = null) {
    val current = navController.currentDestination
    if (current == null || current.getAction(resId) == null && navController.graph.getAction(resId) == null) {
      Log.w(TAG, "Action ${resId} is not available from ${current?.displayName}, ignored.")
      return
    }
    navController.navigate(resId, arguments)
  }
}

/** [SafeNavigation.safeNavigate] as an extension. */
fun NavController.safeNavigate(@IdRes resId: Int, arguments: Bundle? = null) =
  SafeNavigation.safeNavigate(this, resId, arguments)
