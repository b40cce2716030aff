/*
 * Shows either an invalid-code message or a counter filled with the passphrase's current length
 * and the constant 30.
 */
package org.elvefen.authv2.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import org.elvefen.authv2.domain.AuthV2State
import org.thoughtcrime.securesms.R

private class BackupPassphraseCounter(
  private val state: AuthV2State
) {
  @Composable
  operator fun invoke() {
    val counter = stringResource(
      R.string.auth_v2_backup_code_counter,
      state.backupPassphrase.length,
      30
    )
    // The invalid flag takes precedence, though the counter string is still resolved on every
    // composition.
    Text(text = if (state.backupPassphraseInvalid) stringResource(R.string.auth_v2_backup_code_invalid) else counter)
  }
}
