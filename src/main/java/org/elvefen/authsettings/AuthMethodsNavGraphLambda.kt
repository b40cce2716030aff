/*
 * Wraps the arguments of buildAuthMethodsNavGraph in an object usable as a NavGraphBuilder lambda,
 * so the graph is built only once a builder is supplied.
 */
package org.elvefen.authsettings

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController

/**
 * Builds the auth methods navigation graph with the captured screen state and callbacks.
 */
class AuthMethodsNavGraphLambda(
    val state: AuthMethodsSettingsState,
    val onFinish: () -> Unit,
    val onRetry: () -> Unit,
    val navController: NavHostController,
    val onAddPasskey: () -> Unit,
    val onDeletePasskey: (ByteArray) -> Unit,
    val onConnectGoogle: () -> Unit,
    val onDisconnectGoogle: () -> Unit
) : (NavGraphBuilder) -> Unit {

    override fun invoke(builder: NavGraphBuilder) {
        // The builder goes last, after every captured value, matching buildAuthMethodsNavGraph's
        // parameter order.
        buildAuthMethodsNavGraph(
            state,
            onFinish,
            onRetry,
            navController,
            onAddPasskey,
            onDeletePasskey,
            onConnectGoogle,
            onDisconnectGoogle,
            builder
        )
    }
}
