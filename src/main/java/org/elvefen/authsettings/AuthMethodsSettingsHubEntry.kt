/*
 * Shows the hub screen and turns its row clicks into navigation to the "passkeys" or "google"
 * route.
 */
package org.elvefen.authsettings

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
internal fun AnimatedContentScope.AuthMethodsSettingsHubEntry(
    entry: NavBackStackEntry,
    state: AuthMethodsSettingsState,
    onFinish: () -> Unit,
    onRetry: () -> Unit,
    navController: NavHostController
) {
    // The entry argument is never read; only state and callbacks reach the screen.
    AuthMethodsHubScreen(
        state,
        onFinish,
        onRetry,
        { navController.navigate("passkeys") },
        { navController.navigate("google") }
    )
}
