/*
 * Draws the backup progress screen from the shared AuthV2State and passes each intent the screen
 * emits to the view model's onIntent.
 */
package org.elvefen.authv2.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import org.elvefen.authv2.domain.AuthV2State

// Navigation destination content for the backup progress screen.
internal class BackupProgressDestination(
    private val viewModel: AuthCoordinatorViewModel,
    private val stateDelegate: State<AuthV2State>,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Because value is read inside composition, a new state triggers recomposition here, which
        // keeps the displayed progress current.
        val state = stateDelegate.value
        BackupProgressScreen(state, viewModel::onIntent)
    }
}
