/*
 * Lays out three detail rows for a passkey, separated by card dividers: its creation date, its
 * last-used date, and a sync status taken from isBackedUp.
 */
package org.elvefen.authsettings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.elvefen.authv2.data.AuthMethodPasskey
import org.thoughtcrime.securesms.R

/**
 * Both dates go through formatDate. For last used, a value of 0 makes takeIf yield null, so the
 * elvis falls back to the never string, while any positive value is formatted. The sync row picks
 * the synced string when isBackedUp is true and not-synced otherwise.
 */
internal fun PasskeyDetailRows(
  passkey: AuthMethodPasskey
): @Composable ColumnScope.() -> Unit = {
  DetailRow(
      label = stringResource(R.string.auth_methods_created),
      value = formatDate(passkey.createdAtEpochMillis),
  )
  CardDivider()
  DetailRow(
      label = stringResource(R.string.auth_methods_last_used),
      // A non-positive timestamp means the passkey was never used.
      value = passkey.lastUsedAtEpochMillis.takeIf { it > 0L }?.let { formatDate(it) }
          ?: stringResource(R.string.auth_methods_never),
  )
  CardDivider()
  DetailRow(
      label = stringResource(R.string.auth_methods_sync_status),
      value = stringResource(
          if (passkey.isBackedUp) R.string.auth_methods_synced else R.string.auth_methods_not_synced,
      ),
  )
}
