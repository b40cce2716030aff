/*
 * Wraps the Google link screen as a navigation destination whose invoke draws it from the current
 * auth state and passes the view model's onIntent as the screen's intent handler.
 */
package org.elvefen.authv2.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import org.elvefen.authv2.domain.AuthV2State

internal class GoogleLinkDestination(
    private val viewModel: AuthCoordinatorViewModel,
    private val state: State<AuthV2State>,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Reading value here ties recomposition to changes in the shared auth state.
        val currentState = state.value
        GoogleLinkScreen(
            currentState,
            viewModel::onIntent,
        )
    }
}
