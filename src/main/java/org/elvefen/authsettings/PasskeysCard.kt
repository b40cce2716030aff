/*
 * Fills the passkeys card with one clickable row per passkey, each passing its own passkey to
 * onOpen, followed by an add row only when passkeyCapability allows passkeys.
 */
package org.elvefen.authsettings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.elvefen.authv2.data.AuthMethodPasskey

internal fun PasskeysCard(
  state: AuthMethodsSettingsState,
  onAdd: () -> Unit,
  onOpen: (AuthMethodPasskey) -> Unit
): @Composable ColumnScope.() -> Unit = {
  if (state.passkeys.isNotEmpty()) {
    // With an empty list and passkeys allowed, the card holds only the add row. If neither holds,
    // it renders nothing.
    state.passkeys.forEachIndexed { index, passkey ->
      PasskeyRow(
          passkey = passkey,
          onClick = { onOpen(passkey) },
      )
      // Divider after every row except the last, unless the add row follows.
      if (index < state.passkeys.size - 1 || state.passkeyCapability.canUsePasskeys) {
        // With two passkeys and canUsePasskeys false, only the first row gets a divider. With it
        // true, both do, which separates the add row.
        CardDivider()
      }
    }
  }
  if (state.passkeyCapability.canUsePasskeys) {
    // The add row spins only for ADD_PASSKEY but is disabled whenever isBusy is set.
    AddPasskeyRow(
        loading = state.operation == AuthMethodsOperation.ADD_PASSKEY,
        enabled = !state.isBusy,
        onClick = onAdd,
    )
  }
}
