/*
 * Emits a fixed danger-colored stop label for a button row. Its resource, transfer_v2_stop, is
 * separate from the transfer_v2_stop_action text that the cancel-or-stop label uses.
 */
package org.elvefen.transfer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.elvefen.ui.compose.theme.LinkColors
import org.thoughtcrime.securesms.R

/** Лейбл для кнопки остановки трансфера. */
@Composable
internal fun RowScope.TransferStopLabel(colors: LinkColors) {
    Text(text = stringResource(R.string.transfer_v2_stop), color = colors.danger)
}
