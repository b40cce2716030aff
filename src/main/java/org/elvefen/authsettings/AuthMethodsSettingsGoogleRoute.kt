/*
 * Returns the content lambda for the Google identity navigation destination, which shows
 * GooglePassIdentityScreen with the settings state's Google identity and the given callbacks,
 * mapping back to popping the back stack.
 */
package org.elvefen.authsettings

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * The lambda ignores its NavBackStackEntry argument and uses only the state and callbacks captured
 * when this function was called.
 */
internal fun AuthMethodsSettingsGoogleRoute(
  state: AuthMethodsSettingsState,
  navController: NavHostController,
  onRetry: () -> Unit,
  onLinkGoogle: () -> Unit,
  onUnlinkGoogle: () -> Unit
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
  GoogleIdentityScreen(
      state = state,
      identity = state.googleIdentity,
      onBack = { navController.popBackStack() },
      onRetry = onRetry,
      onLinkGoogle = onLinkGoogle,
      onUnlinkGoogle = onUnlinkGoogle,
  )
}
