/*
 * Supplies fixed danger-colored text for a button row that reports mismatched codes. Unlike the
 * cancel-or-stop label, it never looks at transfer state.
 */
package org.elvefen.transfer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.elvefen.ui.compose.theme.LinkColors
import org.thoughtcrime.securesms.R

/**
 * Лейбл для кнопки несовпадения кодов.
 */
@Composable
internal fun RowScope.TransferCodeMismatchLabel(colors: LinkColors) {
    Text(text = stringResource(R.string.transfer_v2_code_mismatch), color = colors.danger)
}
