/*
 * Renders the phone sign-in controls inside a caller's column: the phone provider action always
 * appears, and a divider plus a Google sign-in button follow only when the keyboard is hidden. The
 * single phoneEntryLocked flag disables both controls together, and every user action leaves as an
 * AuthV2Intent through onIntent.
 */
package org.elvefen.authv2.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.elvefen.authv2.domain.AuthV2Intent
import org.elvefen.authv2.domain.AuthV2State

internal class PhoneScreenContent(
    private val state: AuthV2State,
    private val phoneEntryLocked: Boolean,
    private val onIntent: (AuthV2Intent) -> Unit,
    private val isImeVisible: Boolean
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        PhoneProviderAction(
            state = state,
            enabled = !phoneEntryLocked,
            onIntent = onIntent
        )

        // The alternative sign-in options are hidden while the keyboard is shown
        if (!isImeVisible) {
            Spacer(modifier = Modifier.height(12.dp))
            AuthMethodDivider()
            Spacer(modifier = Modifier.height(12.dp))
            // The button is always in SIGN_IN mode and, when clicked, sends only the
            // OpenGoogleLogin intent.
            GoogleAuthenticationButton(
                status = state.googleStatus,
                enabled = !phoneEntryLocked,
                mode = GoogleAuthenticationButtonMode.SIGN_IN,
                onClick = { onIntent(AuthV2Intent.OpenGoogleLogin) }
            )
        }
    }

}
