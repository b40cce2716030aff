/*
 * Renders the blocked-account screen from the shared auth state whenever a navigation route shows
 * this destination.
 */
package org.elvefen.authv2.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import org.elvefen.authv2.domain.AuthV2State

internal class AccountBlockedDestination(
    private val authState: State<AuthV2State>,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The state is read on each recomposition; while accountRestriction is null, nothing is
        // drawn.
        authState.value.accountRestriction?.let { restriction -> AccountBlockedScreen(restriction = restriction) }
    }
}
