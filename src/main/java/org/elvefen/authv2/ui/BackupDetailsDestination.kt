/*
 * Draws the backup details screen from the AuthV2State held in a Compose State and sends the
 * screen's intents to AuthCoordinatorViewModel.
 */
package org.elvefen.authv2.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import org.elvefen.authv2.domain.AuthV2State

// Navigation destination content for the backup details screen.
internal class BackupDetailsDestination(
    private val viewModel: AuthCoordinatorViewModel,
    private val stateDelegate: State<AuthV2State>,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Reading value during composition subscribes this call, so it recomposes whenever the
        // shared state changes.
        val state = stateDelegate.value
        BackupDetailsScreen(state, viewModel::onIntent)
    }
}
