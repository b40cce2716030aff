/*
 * Holds every argument needed to rerun the auth methods settings content and, when invoked with a
 * Composer, hands them all to restartAuthMethodsSettingsContent.
 */
package org.elvefen.authsettings

import androidx.compose.runtime.Composer

/**
 * Recomposes the auth methods settings content with the captured arguments.
 */
class AuthMethodsSettingsContentRestartLambda(
    val state: AuthMethodsSettingsState,
    val onFinish: () -> Unit,
    val onRetry: () -> Unit,
    val onBack: () -> Unit,
    val onAddPasskey: () -> Unit,
    val onDeletePasskey: (ByteArray) -> Unit,
    val onConnectGoogle: () -> Unit,
    val onDisconnectGoogle: () -> Unit,
    val onDismissError: () -> Unit,
    val changed: Int
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, force: Int) {
        // The captured changed value is forwarded as is, next to the composer and force supplied
        // on each call.
        restartAuthMethodsSettingsContent(
            state,
            onFinish,
            onRetry,
            onBack,
            onAddPasskey,
            onDeletePasskey,
            onConnectGoogle,
            onDisconnectGoogle,
            onDismissError,
            changed,
            composer,
            force
        )
    }
}
