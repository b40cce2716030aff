/*
 * Renders the Google disconnect row in the danger color. Tapping it only sets the caller-owned
 * showUnlink flag, so the unlink is left to whatever reads that flag.
 */
package org.elvefen.authsettings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import org.thoughtcrime.securesms.R

/**
 * The spinner shows only while the operation is UNLINK_GOOGLE, but the row is disabled whenever
 * isBusy is set, even if another operation is pending, and then it shows no spinner.
 */
internal fun GoogleDisconnectAction(
  state: AuthMethodsSettingsState,
  showUnlink: MutableState<Boolean>
): @Composable ColumnScope.() -> Unit = {
  ActionRow(
      title = stringResource(R.string.auth_methods_disconnect_google),
      color = authSettingsColors().danger,
      loading = state.operation == AuthMethodsOperation.UNLINK_GOOGLE,
      enabled = !state.isBusy,
      // Opens the unlink confirmation instead of unlinking right away.
      onClick = { showUnlink.value = true },
  )
}
