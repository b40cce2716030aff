/*
 * Shows the passkey list, popping the back stack on back and opening a passkey's detail route when
 * one is selected.
 */
package org.elvefen.authsettings

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
internal fun AnimatedContentScope.AuthMethodsSettingsPasskeysEntry(
    entry: NavBackStackEntry,
    state: AuthMethodsSettingsState,
    navController: NavHostController,
    onRetry: () -> Unit,
    onAddPasskey: () -> Unit
) {
    // Only the selected passkey's credentialId goes into the route; the entry argument itself is
    // never read.
    PasskeysScreen(
        state,
        { navController.popBackStack() },
        onRetry,
        onAddPasskey,
        { passkey -> navController.navigate(AuthMethodsRoute.passkeyDetail(passkey.credentialId)) }
    )
}
