/*
 * Builds a scrollable user-level screen from one UserLevelUiState. UserLevelContent stacks the
 * sections in a fixed order inside a single vertically scrolling Column: hero header,
 * sent/received stats, an optional milestone perk list, earning rows for sending and streaks, the
 * premium card and an optional collapsible list of all level tiers. Each section reads what it
 * needs from the state and a palette. The two callbacks are passed down unchanged to the replenish
 * pill and the premium card. Section and RowWithSeparator give titled blocks and divided rows a
 * shared layout. The only local state is the expand flag in AllLevelsSection.
 */
package org.elvefen.user_level.compose

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.elvefen.domain.model.LevelPerk
import org.elvefen.domain.model.LevelTier
import org.elvefen.user_level.catalog.LevelColors
import org.elvefen.user_level.catalog.UserLevelIconKey
import org.elvefen.user_level.state.UserLevelUiState
import org.thoughtcrime.securesms.R

/**
 * Shared horizontal padding for the hero, stat row, every Section and the premium block, so their
 * left and right edges line up.
 */
private val Gutter = 20.dp

@Composable
fun UserLevelContent(
  uiState: UserLevelUiState,
  palette: UserLevelPalette,
  scrollState: ScrollState,
  onReplenish: () -> Unit,
  onConnectPremium: () -> Unit,
  modifier: Modifier = Modifier
) {
  // The scroll position lives in the caller's ScrollState, so it lasts as long as the caller keeps
  // that object rather than this composable.
  Column(
    modifier = modifier.fillMaxWidth().verticalScroll(scrollState),
    verticalArrangement = Arrangement.Top
  ) {
    HeroSection(uiState, palette)
    BreakdownSection(uiState, palette)
    // Copying into a local val lets the null check smart-cast it to Int. The milestone block needs
    // both a level and at least one perk, otherwise it is skipped entirely.
    val unlockLevel = uiState.unlockLevel
    if (unlockLevel != null && uiState.unlockPerks.isNotEmpty()) {
      MilestoneSection(unlockLevel, uiState.unlockPerks, palette)
    }
    EarnSection(uiState, palette, onReplenish)
    PremiumSection(uiState, palette, onConnectPremium)
    // Without this guard an empty tier list would still draw a titled card with a count of zero
    // and no rows.
    if (uiState.levels.isNotEmpty()) {
      AllLevelsSection(uiState, palette)
    }
    // Extra bottom space after the last section, added inside the scrolling area so it scrolls
    // with the content.
    Spacer(Modifier.height(8.dp))
  }
}

@Composable
fun HeroSection(uiState: UserLevelUiState, palette: UserLevelPalette) {
  // Centered column with an extra 18 dp of top padding stacked on the 4 dp vertical padding,
  // giving the glyph room below the top edge.
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = Gutter, vertical = 4.dp)
      .padding(top = 18.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.Top
  ) {
    UserLevelGlyph(
      iconUrl = uiState.iconUrl,
      colors = uiState.colors,
      iconSize = 88.dp
    )
    Spacer(Modifier.height(8.dp))
    LvText(
      text = stringResource(R.string.UserLevel_level_n, uiState.level),
      color = palette.textPrimary,
      fontSize = 26.sp,
      fontWeight = FontWeight.Bold,
      letterSpacing = (-0.5).sp
    )
    Spacer(Modifier.height(4.dp))
    // The secondary line joins the tier name with heroSuffix, which adds either the XP needed for
    // the next level or the max-level label.
    LvText(
      text = uiState.name + heroSuffix(uiState),
      color = palette.textSecondary,
      fontSize = 14.sp,
      fontWeight = FontWeight.Normal,
      align = TextAlign.Center
    )
    Spacer(Modifier.height(16.dp))
    // Takes the same fraction and level colors as the bar in SendRow, so the two bars always show
    // the same progress.
    LvProgressBar(fraction = uiState.progress, colors = uiState.colors, palette = palette)
    Spacer(Modifier.height(6.dp))
    // SpaceBetween puts the current XP at the left edge under the bar and the next threshold at
    // the right. A null nextLevelXp shows a dash instead of a number.
    Row(
      modifier = Modifier.fillMaxWidth(),
      verticalAlignment = Alignment.Top,
      horizontalArrangement = Arrangement.SpaceBetween
    ) {
      LvText(
        text = "${groupThousands(uiState.xp)} XP",
        color = palette.textPrimary,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold
      )
      LvText(
        text = uiState.nextLevelXp?.let { "${groupThousands(it.toInt())} XP" } ?: "—",
        color = palette.textSecondary,
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal
      )
    }
  }
}

/**
 * Two equal-weight stat cards. The Row's IntrinsicSize.Min height plus fillMaxHeight on each card
 * makes both cards as tall as the taller one, which is usually the received card because of its
 * extra hint line.
 */
@Composable
private fun BreakdownSection(state: UserLevelUiState, palette: UserLevelPalette) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = Gutter, vertical = 12.dp)
      .height(IntrinsicSize.Min),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.Top
  ) {
    LvStatCard(
      eyebrow = stringResource(R.string.UserLevel_stat_sent),
      value = groupThousands(state.sent),
      palette = palette,
      modifier = Modifier.weight(1f).fillMaxHeight()
    )
    LvStatCard(
      eyebrow = stringResource(R.string.UserLevel_stat_received),
      value = groupThousands(state.received),
      palette = palette,
      modifier = Modifier.weight(1f).fillMaxHeight(),
      hint = stringResource(R.string.UserLevel_received_note)
    )
  }
}

/**
 * Titled with the unlock level. Every perk gets a separator below it except the one at lastIndex,
 * so the card ends without a trailing divider.
 */
@Composable
fun MilestoneSection(level: Int, perks: List<LevelPerk>, palette: UserLevelPalette) {
  Section(
    title = stringResource(R.string.UserLevel_milestone, level),
    palette = palette
  ) {
    LvCard(palette = palette) {
      Column(verticalArrangement = Arrangement.Top) {
        perks.forEachIndexed { index, perk ->
          PerkRow(perk = perk, palette = palette, isLast = index == perks.lastIndex)
        }
      }
    }
  }
}

/**
 * One perk: a remote badge whose background comes from perk.iconBg converted through Color(), then
 * the title over the description in the weighted column. The separator starts at inset 56.
 */
@Composable
private fun PerkRow(perk: LevelPerk, palette: UserLevelPalette, isLast: Boolean) {
  RowWithSeparator(isLast = isLast, palette = palette, inset = 56) {
    Row(
      modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
      RemotePerkBadge(perk.iconUrl, Color(perk.iconBg))
      Column(modifier = Modifier.weight(1f)) {
        LvText(
          text = perk.title,
          color = palette.textPrimary,
          fontSize = 15.sp,
          fontWeight = FontWeight.SemiBold
        )
        LvText(
          text = perk.description,
          color = palette.textSecondary,
          fontSize = 13.sp,
          fontWeight = FontWeight.Normal
        )
      }
    }
  }
}

/**
 * Send and streak rows in one card, split by a single separator with start padding 48.
 */
@Composable
fun EarnSection(uiState: UserLevelUiState, palette: UserLevelPalette, onReplenish: () -> Unit) {
  Section(stringResource(R.string.UserLevel_earn_title), palette) {
    LvCard(palette = palette) {
      Column(verticalArrangement = Arrangement.Top) {
        SendRow(uiState, palette, onReplenish)
        LvRowSeparator(palette = palette, startPadding = 48)
        StreakRow(uiState, palette)
      }
    }
  }
}

/**
 * The header carries the replenish pill. Below it, a 40 dp-indented column shows an optional
 * amount line, the shared progress bar, the level and sendTail labels, and a premium note when
 * sentExceedsCount is set.
 */
@Composable
private fun SendRow(uiState: UserLevelUiState, palette: UserLevelPalette, onReplenish: () -> Unit) {
  Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
    EarnHeader(
      key = UserLevelIconKey.SEND,
      color = SendColor,
      title = stringResource(R.string.UserLevel_earn_send_title),
      subtitle = stringResource(R.string.UserLevel_earn_send_rate, uiState.xpMultiplier),
      doubled = uiState.premiumActive,
      palette = palette
    ) {
      // Tapping the pill runs the onReplenish callback passed down from UserLevelContent.
      LvPillButton(stringResource(R.string.UserLevel_replenish), palette, onReplenish)
    }
    Spacer(Modifier.height(12.dp))
    Column(modifier = Modifier.padding(start = 40.dp)) {
      // The amount line and its 7 dp spacer only appear once something counts. With sent 0 and
      // sentXp 0 the bar follows the header directly. With sent 0 but sentXp 50 the line still
      // shows "+50 XP".
      if (uiState.sent > 0 || uiState.sentXp > 0) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
          LvText(
            text = stringResource(R.string.UserLevel_sent_amount, groupThousands(uiState.sent)),
            color = palette.textSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Normal
          )
          LvText(
            text = "+${groupThousands(uiState.sentXp)} XP",
            color = PositiveGreen,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
          )
        }
        Spacer(Modifier.height(7.dp))
      }
      LvProgressBar(fraction = uiState.progress, colors = uiState.colors, palette = palette)
      Spacer(Modifier.height(6.dp))
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween
      ) {
        LvText(
          text = stringResource(R.string.UserLevel_level_n, uiState.level),
          color = palette.textPrimary,
          fontSize = 12.sp,
          fontWeight = FontWeight.SemiBold
        )
        LvText(
          text = sendTail(uiState),
          color = palette.textSecondary,
          fontSize = 12.sp,
          fontWeight = FontWeight.Normal
        )
      }
      if (uiState.sentExceedsCount) {
        Spacer(Modifier.height(6.dp))
        LvText(
          text = stringResource(R.string.UserLevel_send_premium_note),
          color = palette.textHint,
          fontSize = 11.sp,
          fontWeight = FontWeight.Normal
        )
      }
    }
  }
}

/**
 * Header with a days/target counter as its trailing slot, then a row of streak dots indented 40
 * dp.
 */
@Composable
private fun StreakRow(uiState: UserLevelUiState, palette: UserLevelPalette) {
  Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
    EarnHeader(
      key = UserLevelIconKey.CALENDAR,
      color = StreakColor,
      title = stringResource(R.string.UserLevel_earn_streak_title),
      subtitle = stringResource(R.string.UserLevel_earn_streak_rate, uiState.streakTarget, uiState.xpMultiplier),
      doubled = uiState.premiumActive,
      palette = palette
    ) {
      LvText(
        text = "${uiState.streakDays}/${uiState.streakTarget}",
        color = palette.textPrimary,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
      )
    }
    Spacer(Modifier.height(11.dp))
    Row(
      modifier = Modifier.padding(start = 40.dp),
      horizontalArrangement = Arrangement.spacedBy(7.dp)
    ) {
      // One dot per streak day; completed days are filled.
      for (day in 0 until uiState.streakTarget) {
        // Dots are filled by index. With target 7 and streakDays 3, days 0–2 use StreakColor and
        // days 3–6 use the track color. A target of 0 draws no dots, and streakDays at or above
        // the target fills all of them.
        Box(
          modifier = Modifier
            .size(8.dp)
            .clip(CircleShape)
            .background(if (day < uiState.streakDays) Color(StreakColor) else trackColor(palette))
        )
      }
    }
  }
}

/**
 * Shared header for both earn rows: a tinted icon badge, a weighted title/subtitle column, an
 * optional ×2 badge, and a trailing slot the caller fills.
 */
@Composable
private fun EarnHeader(
  key: UserLevelIconKey,
  color: Long,
  title: String,
  subtitle: String,
  doubled: Boolean,
  palette: UserLevelPalette,
  trailing: @Composable () -> Unit
) {
  Row(
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(12.dp)
  ) {
    // The color arrives as a raw ARGB Long, which is why SendColor and StreakColor are declared as
    // Long constants and converted here.
    IconBadge(key, Color(color))
    Column(modifier = Modifier.weight(1f)) {
      LvText(
        text = title,
        color = palette.textPrimary,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold
      )
      Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
      ) {
        // weight with fill = false lets a long subtitle shrink to leave room for the ×2 badge,
        // while a short one keeps its natural width so the badge sits right after the text.
        LvText(
          text = subtitle,
          color = palette.textSecondary,
          fontSize = 13.sp,
          fontWeight = FontWeight.Normal,
          modifier = Modifier.weight(1f, fill = false)
        )
        if (doubled) {
          X2Badge(palette)
        }
      }
    }
    trailing()
  }
}

/**
 * Only adds gutter and top/bottom padding around LvPremiumCard. Whether premium is active and the
 * connect callback are passed straight through.
 */
@Composable
fun PremiumSection(uiState: UserLevelUiState, palette: UserLevelPalette, onConnectPremium: () -> Unit) {
  Box(
    modifier = Modifier.padding(horizontal = Gutter).padding(top = 4.dp, bottom = 16.dp),
    contentAlignment = Alignment.TopStart
  ) {
    LvPremiumCard(active = uiState.premiumActive, palette = palette, onConnect = onConnectPremium)
  }
}

@Composable
fun AllLevelsSection(uiState: UserLevelUiState, palette: UserLevelPalette) {
  // remember, not rememberSaveable, so the expanded flag goes back to collapsed when this section
  // leaves composition or the activity is recreated.
  var all by remember { mutableStateOf(false) }
  // Levels above this stay hidden until the list is expanded.
  val boundary = maxOf(4, uiState.level)
  val visible = if (all) uiState.levels else uiState.levels.filter { it.level <= boundary }
  // When nothing lies above the boundary, no toggle row is drawn, and the last visible tier drops
  // its separator because it is then the card's final row.
  val hasLocked = uiState.levels.any { it.level > boundary }
  Section(stringResource(R.string.UserLevel_all_levels, uiState.levels.size), palette) {
    LvCard(palette = palette) {
      Column(verticalArrangement = Arrangement.Top) {
        // current and locked compare against the user's level, not the boundary. At level 2, tiers
        // 3 and 4 are therefore visible but drawn as locked.
        visible.forEachIndexed { index, tier ->
          LevelRow(
            tier = tier,
            current = tier.level == uiState.level,
            locked = tier.level > uiState.level,
            palette = palette,
            isLast = index == visible.lastIndex && !hasLocked
          )
        }
        // The count is the hidden-tier total. With ten tiers at level 2 it is 10 − 4 = 6. Once
        // expanded, visible equals the full list and the count is 0, but the collapse label does
        // not use it. The click flips the flag.
        if (hasLocked) {
          // The label shows the number of tiers still hidden.
          LevelsToggleRow(expanded = all, count = uiState.levels.size - visible.size, palette = palette) { all = !all }
        }
      }
    }
  }
}

@Composable
private fun LevelsToggleRow(expanded: Boolean, count: Int, palette: UserLevelPalette, onClick: () -> Unit) {
  // The whole row is the tap target. The chevron turns 180° while expanded so it points up.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .clickable(onClick = onClick)
      .padding(horizontal = 16.dp, vertical = 13.dp),
    horizontalArrangement = Arrangement.Center,
    verticalAlignment = Alignment.CenterVertically
  ) {
    LvText(
      text = if (expanded) {
        stringResource(R.string.UserLevel_collapse)
      } else {
        stringResource(R.string.UserLevel_show_all, count)
      },
      color = palette.accent,
      fontSize = 14.sp,
      fontWeight = FontWeight.SemiBold
    )
    Spacer(Modifier.width(4.dp))
    Icon(
      painter = painterResource(R.drawable.ic_chevron_down_themed_20),
      contentDescription = null,
      modifier = Modifier.size(18.dp).rotate(if (expanded) 180f else 0f),
      tint = palette.accent
    )
  }
}

/**
 * One tier row: locked tiers switch the name and labels to the hint color, and the current tier
 * gets a tinted background and the now badge. The glyph uses the tier's own two colors rather than
 * the user's.
 */
@Composable
private fun LevelRow(
  tier: LevelTier,
  current: Boolean,
  locked: Boolean,
  palette: UserLevelPalette,
  isLast: Boolean
) {
  val nameColor = if (locked) palette.textHint else palette.textPrimary
  val labelColor = if (locked) palette.textHint else palette.textSecondary
  RowWithSeparator(isLast = isLast, palette = palette, inset = 56) {
    Row(
      modifier = Modifier
        .background(if (current) currentTint(palette) else Color.Transparent)
        .padding(horizontal = 14.dp, vertical = 8.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
      UserLevelGlyph(
        iconUrl = tier.iconUrl,
        colors = LevelColors(tier.colorLight, tier.colorDeep),
        iconSize = 30.dp,
        locked = locked
      )
      Row(
        modifier = Modifier.weight(1f),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
      ) {
        LvText(
          text = "Lv ${tier.level}",
          color = labelColor,
          fontSize = 11.sp,
          fontWeight = FontWeight.Bold,
          letterSpacing = 0.4.sp
        )
        // Name is held to one line inside the weighted Row, so a long name cannot push the XP
        // threshold off the right edge.
        LvText(
          text = tier.name,
          color = nameColor,
          fontSize = 15.sp,
          fontWeight = FontWeight.SemiBold,
          maxLines = 1
        )
        if (current) {
          NowBadge(palette)
        }
      }
      // The tier's minimum XP, grouped the same way as the hero figures.
      LvText(
        text = "${groupThousands(tier.minXp)} XP",
        color = labelColor,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold
      )
    }
  }
}

/**
 * Small accent-filled pill marking the user's current tier, with text in the palette's onAccent
 * color.
 */
@Composable
private fun NowBadge(palette: UserLevelPalette) {
  Box(
    modifier = Modifier
      .clip(CircleShape)
      .background(palette.accent)
      .padding(horizontal = 7.dp, vertical = 1.dp)
  ) {
    LvText(
      text = stringResource(R.string.UserLevel_current),
      color = palette.onAccent,
      fontSize = 10.sp,
      fontWeight = FontWeight.Bold,
      letterSpacing = 0.3.sp
    )
  }
}

/**
 * Gold pill at 16% alpha shown next to an earn subtitle while premium is active. The text color is
 * picked by palette.isDark.
 */
@Composable
private fun X2Badge(palette: UserLevelPalette) {
  Box(
    modifier = Modifier
      .clip(CircleShape)
      .background(PremiumGold.copy(alpha = 0.16f))
      .padding(horizontal = 6.dp, vertical = 1.dp)
  ) {
    LvText(
      text = "×2",
      color = Color(if (palette.isDark) 0xFFF0CE5A else 0xFFB07D0C),
      fontSize = 11.sp,
      fontWeight = FontWeight.Bold
    )
  }
}

/**
 * Common titled block: an eyebrow label above the content, with gutter padding and 4 dp vertical
 * spacing.
 */
@Composable
private fun Section(title: String, palette: UserLevelPalette, content: @Composable () -> Unit) {
  Column(
    modifier = Modifier.padding(horizontal = Gutter, vertical = 4.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    LvEyebrow(title, palette)
    content()
  }
}

/**
 * Draws the content and then a separator at the given inset unless isLast. Callers work out isLast
 * so only the card's final row goes without a divider.
 */
@Composable
private fun RowWithSeparator(
  isLast: Boolean,
  palette: UserLevelPalette,
  inset: Int,
  content: @Composable () -> Unit
) {
  Column {
    content()
    if (!isLast) {
      LvRowSeparator(palette = palette, startPadding = inset)
    }
  }
}

/**
 * Composable only because stringResource needs composition. The local val allows the smart cast.
 * Example: level 5 with xpToNext 1200 gives " · " plus the next-level text filled with the grouped
 * 1200 and level 6. isMax or a null xpToNext gives the max label instead.
 */
@Composable
private fun heroSuffix(state: UserLevelUiState): String {
  val xpToNext = state.xpToNext
  return " · " + if (!state.isMax && xpToNext != null) {
    stringResource(R.string.UserLevel_xp_to_next, groupThousands(xpToNext), state.level + 1)
  } else {
    stringResource(R.string.UserLevel_max)
  }
}

/**
 * Same choice as heroSuffix but without the " · " prefix, used as the right-hand label under the
 * SendRow bar.
 */
@Composable
private fun sendTail(state: UserLevelUiState): String {
  val xpToNext = state.xpToNext
  return if (!state.isMax && xpToNext != null) {
    stringResource(R.string.UserLevel_xp_to_next, groupThousands(xpToNext), state.level + 1)
  } else {
    stringResource(R.string.UserLevel_max)
  }
}

/**
 * Background for the current tier row: the accent at 12% alpha on dark palettes and 7% on light
 * ones.
 */
private fun currentTint(palette: UserLevelPalette): Color =
  palette.accent.copy(alpha = if (palette.isDark) 0.12f else 0.07f)

/**
 * Used for the "+XP" amount in SendRow.
 */
private val PositiveGreen = Color(0xFF34C759)
private val PremiumGold = Color(0xFFE3B811)
/**
 * Kept as Long rather than Color because EarnHeader takes a Long. StreakColor is also wrapped in
 * Color() for the filled streak dots.
 */
private const val SendColor = 0xFF1976FF
private const val StreakColor = 0xFF34C759
