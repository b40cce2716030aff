package org.elvefen.user_level.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.elvefen.domain.model.LevelPerk

/* ========================================================================== *
 *  Milestone section content
 * ========================================================================== *
 * Walks the supplied [perks] list and renders one row per perk.
 */

/**
 * Inner content of the Milestone section used by [MilestoneSection].
 *
 * Walks [perks] and emits one `PerkRow` per perk. The `isLast` flag is
 * set on the row at the last index of the list.
 *
 * @param perks `List<LevelPerk>` — perks to render.
 * @param palette `UserLevelPalette` — passed to every row.
 */
@Composable
internal fun MilestoneSectionContent(
    perks: List<LevelPerk>,
    palette: UserLevelPalette,
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // On an empty list lastIndex is -1, so nothing is flagged and no rows render. With four
        // perks, only index 3 gets isLast.
        perks.forEachIndexed { index, perk ->
            PerkRow(
                perk = perk,
                palette = palette,
                isLast = index == perks.lastIndex,
            )
        }
    }
}
