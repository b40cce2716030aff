/*
 * Renders the passkeys and Google rows of the auth methods hub inside a column, deriving each
 * summary from the settings state and forwarding row clicks to the caller's callbacks.
 */
package org.elvefen.authsettings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import org.thoughtcrime.securesms.R

@Composable
internal fun ColumnScope.AuthMethodsHubScreenContent(
    state: AuthMethodsSettingsState,
    onPasskeys: () -> Unit,
    onGoogle: () -> Unit
) {
    // A non-empty passkey list takes precedence over the device capability check, so saved
    // passkeys are still counted where the device can't use them.
    val passkeysSummary = if (state.passkeys.isNotEmpty()) {
        pluralStringResource(
            R.plurals.auth_methods_passkey_count_value,
            state.passkeys.size,
            state.passkeys.size
        )
    } else if (state.passkeyCapability.canUsePasskeys) {
        stringResource(R.string.auth_methods_not_configured)
    } else {
        stringResource(R.string.auth_methods_unavailable_on_device)
    }
    SettingsRow(
        AuthMethodIcon.PASSKEY,
        stringResource(R.string.auth_methods_passkeys),
        passkeysSummary,
        onPasskeys
    )
    CardDivider()
    SettingsRow(
        AuthMethodIcon.GOOGLE,
        stringResource(R.string.auth_methods_google),
        if (state.googleIdentity == null) {
            // A null googleIdentity is the only case shown as not connected.
            stringResource(R.string.auth_methods_not_connected)
        } else {
            stringResource(R.string.auth_methods_connected)
        },
        onGoogle
    )
}
