/*
 * Renders the passkey delete row in the danger color, calling onDelete directly on tap with no
 * confirmation step in this function.
 */
package org.elvefen.authsettings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.thoughtcrime.securesms.R

/**
 * For example, during ADD_PASSKEY with isBusy true, the row is disabled but shows no spinner,
 * since loading matches only DELETE_PASSKEY.
 */
internal fun PasskeyDeleteAction(
  state: AuthMethodsSettingsState,
  onDelete: () -> Unit
): @Composable ColumnScope.() -> Unit = {
  ActionRow(
      title = stringResource(R.string.auth_methods_delete_passkey),
      color = authSettingsColors().danger,
      loading = state.operation == AuthMethodsOperation.DELETE_PASSKEY,
      enabled = !state.isBusy,
      onClick = onDelete,
  )
}
