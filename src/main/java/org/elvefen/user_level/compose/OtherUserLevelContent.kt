/*
 * Lays out the scrollable body of the level sheet as one column of sections. The given
 * OtherUserLevelUiState supplies two sub-states. The viewed part feeds the hero, milestone and
 * all-levels sections, and the me part feeds the earn and premium sections together with the
 * replenish and premium callbacks. The scroll state comes from the caller, so the caller can share
 * it with other scroll-driven logic.
 */
package org.elvefen.user_level.compose

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.elvefen.user_level.state.OtherUserLevelUiState

@Composable
@Suppress("LongParameterList")
internal fun OtherUserLevelContent(
    uiState: OtherUserLevelUiState,
    palette: UserLevelPalette,
    scrollState: ScrollState,
    onReplenish: () -> Unit,
    onConnectPremium: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val viewed = uiState.viewedUi
    val me = uiState.meUi

    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HeroSection(uiState = viewed, palette = palette)

        // Copying into a local lets the null check below smart-cast it to non-null for
        // MilestoneSection.
        val unlockLevel = viewed.unlockLevel
        // Both must hold, so a level with no perks shows no milestone section.
        if (unlockLevel != null && viewed.unlockPerks.isNotEmpty()) {
            MilestoneSection(
                level = unlockLevel,
                perks = viewed.unlockPerks,
                palette = palette,
            )
        }

        // Earn and premium always render, built from me rather than viewed.
        EarnSection(uiState = me, palette = palette, onReplenish = onReplenish)

        PremiumSection(
            uiState = me,
            palette = palette,
            onConnectPremium = onConnectPremium,
        )

        // An empty level list hides the whole section instead of drawing an empty block.
        if (viewed.levels.isNotEmpty()) {
            AllLevelsSection(uiState = viewed, palette = palette)
        }

        // Trailing gap sits inside the scroll, so it adds bottom space after the last section.
        Spacer(Modifier.height(8.dp))
    }
}
