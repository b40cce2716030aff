/*
 * Reads only the stage from the transfer state and emits one danger-colored Text as the content of
 * a button row. The string resource is resolved on each recomposition, so the wording follows
 * stage changes.
 */
package org.elvefen.transfer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.elvefen.transfer.domain.TransferStage
import org.elvefen.transfer.domain.TransferUiState
import org.elvefen.ui.compose.theme.LinkColors
import org.thoughtcrime.securesms.R

/**
 * Лейбл кнопки отмены: во время передачи и финализации — «остановить», иначе — «отмена».
 */
@Composable
internal fun RowScope.TransferCancelOrStopLabel(state: TransferUiState, colors: LinkColors) {
    // Transferring is matched by type, so any instance of it counts, while Finalizing is matched
    // by equality. Any other stage, including ones added later, falls through to the cancel
    // wording.
    val isTransferring = state.stage is TransferStage.Transferring || state.stage == TransferStage.Finalizing
    Text(
        text = stringResource(if (isTransferring) R.string.transfer_v2_stop_action else R.string.transfer_v2_cancel),
        color = colors.danger,
    )
}
