/*
 * Renders phone-number entry from the shared auth state and passes user actions to the view model.
 */
package org.elvefen.authv2.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import org.elvefen.authv2.domain.AuthV2State

internal class PhoneDestination(
    private val viewModel: AuthCoordinatorViewModel,
    private val authState: State<AuthV2State>,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Reading authState.value here makes this destination recompose on each new state.
        PhoneScreen(
            state = authState.value,
            onIntent = viewModel::onIntent,
        )
    }
}
