/*
 * Shows the permissions step from the current auth state. Its only outgoing action is continuing,
 * which reaches the view model as ContinueFromPermissions.
 */
package org.elvefen.authv2.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import org.elvefen.authv2.domain.AuthV2Intent
import org.elvefen.authv2.domain.AuthV2State

internal class PermissionsDestination(
    private val viewModel: AuthCoordinatorViewModel,
    private val authState: State<AuthV2State>,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        PermissionsScreen(
            state = authState.value,
            onContinue = { viewModel.onIntent(AuthV2Intent.ContinueFromPermissions) },
        )
    }
}
