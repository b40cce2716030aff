/*
 * Shows the welcome screen as a navigation destination and gives it two callbacks, each passing
 * the view model, the context and its own WelcomeAction to selectWelcomeAction.
 */
package org.elvefen.authv2.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import org.elvefen.authv2.domain.WelcomeAction

internal class WelcomeDestination(
    private val viewModel: AuthCoordinatorViewModel,
    private val context: Context,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Argument order matters here: the first callback sends CONTINUE and the second sends
        // TRANSFER.
        WelcomeScreen(
            { selectWelcomeAction(viewModel, context, WelcomeAction.CONTINUE) },
            { selectWelcomeAction(viewModel, context, WelcomeAction.TRANSFER) },
        )
    }
}
