/*
 * Produces a detail row for use inside a column, showing the connected-on label with the
 * identity's linkedAtEpochMillis formatted through formatDate.
 */
package org.elvefen.authsettings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.elvefen.authv2.data.FederatedIdentity
import org.thoughtcrime.securesms.R

internal fun GoogleConnectedDateRow(
  identity: FederatedIdentity
): @Composable ColumnScope.() -> Unit = {
  DetailRow(
      label = stringResource(R.string.auth_methods_connected_on),
      value = formatDate(identity.linkedAtEpochMillis),
  )
}
