package org.elvefen.user_level.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.elvefen.user_level.state.UserLevelUiState

/* ========================================================================== *
 *  Earn section content
 * ========================================================================== *
 * Send row and streak row, divided by a separator.
 */

/**
 * Inner content of the Earn section used by [EarnSection].
 *
 * Renders the `SendRow`, an `LvRowSeparator` indented by 56, and the
 * `StreakRow`.
 *
 * @param uiState `UserLevelUiState` — passed to both rows.
 * @param palette `UserLevelPalette` — passed to both rows and the separator.
 * @param onReplenish () -> Unit — passed to `SendRow`.
 */
@Composable
internal fun EarnSectionContent(
    uiState: UserLevelUiState,
    palette: UserLevelPalette,
    onReplenish: () -> Unit,
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // onReplenish goes only to SendRow. StreakRow gets no callback.
        SendRow(
            uiState = uiState,
            palette = palette,
            onReplenish = onReplenish,
        )
        // The separator always sits between the send row and the streak row, indented by 56.
        LvRowSeparator(palette, indent = 56)
        StreakRow(
            uiState = uiState,
            palette = palette,
        )
    }
}
