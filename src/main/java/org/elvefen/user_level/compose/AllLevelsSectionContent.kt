package org.elvefen.user_level.compose

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.elvefen.domain.model.LevelTier
import org.elvefen.user_level.state.UserLevelUiState

/* ========================================================================== *
 *  All Levels section content
 * ========================================================================== *
 * Renders the visible levels plus an optional expand / collapse toggle row
 * at the bottom.
 */

/**
 * Inner content of the All Levels section used by [AllLevelsSection].
 *
 * Renders one `LevelRow` per entry of [visible], marks the row at
 * `uiState.level` as current and unlocks it and the rows below it
 * (`level <= uiState.level`).
 *
 * When [showToggle] is true, the final row is the [LevelsToggleRow];
 * otherwise the `isLast` flag on the final level row is set to `true`.
 *
 * @param visible `List<LevelTier>` — levels to render.
 * @param showToggle `Boolean` — adds the toggle row when true.
 * @param uiState `UserLevelUiState` — drives `level` and `levels`.
 * @param palette `UserLevelPalette` — passed to every row.
 * @param expanded `MutableState<Boolean>` — read and flipped by the toggle row.
 */
@Composable
internal fun AllLevelsSectionContent(
    visible: List<LevelTier>,
    showToggle: Boolean,
    uiState: UserLevelUiState,
    palette: UserLevelPalette,
    expanded: MutableState<Boolean>,
) {
    // animateContentSize animates the height change when the toggle flips expanded and the visible
    // list grows or shrinks.
    Column(
        modifier = Modifier.animateContentSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Only the final level row gets isLast, and only when no toggle row follows it. With three
        // visible levels and no toggle, index 2 is flagged; with a toggle, none are.
        visible.forEachIndexed { index, lvl ->
            LevelRow(
                level = lvl,
                isCurrent = lvl.level == uiState.level,
                unlocked = lvl.level <= uiState.level,
                palette = palette,
                isLast = (!showToggle) && (index == visible.lastIndex),
            )
        }
        if (showToggle) {
            // The click lambda is remembered with no keys, so it keeps the expanded state object
            // from the first composition.
            LevelsToggleRow(
                expanded = expanded.value,
                extraCount = uiState.levels.size - visible.size,
                palette = palette,
                onClick = remember { { expanded.value = !expanded.value } },
            )
        }
    }
}
