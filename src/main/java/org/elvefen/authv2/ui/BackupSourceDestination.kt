/*
 * Draws the backup source screen from the current AuthV2State, with the view model's onIntent as
 * the only route for user actions.
 */
package org.elvefen.authv2.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import org.elvefen.authv2.domain.AuthV2State

// Navigation destination content for the backup source screen.
internal class BackupSourceDestination(
    private val viewModel: AuthCoordinatorViewModel,
    private val stateDelegate: State<AuthV2State>,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Read on each composition, so any state update recomposes this destination and passes the
        // latest state to the screen.
        val state = stateDelegate.value
        BackupSourceScreen(state, viewModel::onIntent)
    }
}
