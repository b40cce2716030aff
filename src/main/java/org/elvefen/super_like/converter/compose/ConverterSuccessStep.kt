/*
 * Renders the converter's success screen as one centered column: a check-mark hero, a title, the
 * converted amount with a plus sign and a caption, then a card with two balances.
 * ConverterSuccessStep calls Hero and then BalancesPreview, with a spacer between them, and
 * BalanceRow draws each line of the card. The hero figure comes from the separate amount
 * parameter, while the card reads its balances from ConverterUiState. All colors come from the
 * passed AboutPalette, and all text uses interFont.
 */
package org.elvefen.super_like.converter.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.elvefen.super_like.about.compose.AboutPalette
import org.elvefen.super_like.about.compose.interFont
import org.elvefen.super_like.converter.state.ConverterUiState
import org.thoughtcrime.securesms.R

// Success summary: a confirmation hero plus the current main / earned
// balances.

private val HERO_CIRCLE_SIZE = 72.dp
/**
 * Corner radius of the balances card; clip runs before background, so the fill follows these
 * rounded corners.
 */
private val CARD_RADIUS = 18.dp

/**
 * The amount parameter feeds only the hero line, so an amount of 5 shows "+5", while state
 * supplies only the card balances.
 */
@Composable
internal fun ConverterSuccessStep(
  state: ConverterUiState,
  amount: Int,
  palette: AboutPalette
) {
  Column(
    modifier = Modifier.fillMaxWidth(),
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    // ── Hero ────────────────────────────────────────────────────────────
    Hero(palette = palette, amount = amount)

    Spacer(Modifier.height(18.dp))

    // ── Balances card ───────────────────────────────────────────────────
    BalancesPreview(state = state, palette = palette)
  }
}

// Emits its children straight into the caller's column.
@Composable
private fun Hero(palette: AboutPalette, amount: Int) {
  // Clip comes before background so the accent tint fills only the 72dp circle, not its square
  // bounds.
  Box(
    modifier = Modifier
      .size(HERO_CIRCLE_SIZE)
      .clip(CircleShape)
      .background(palette.accentTint),
    contentAlignment = Alignment.Center
  ) {
    // With a null content description, accessibility services skip the check mark, and the title
    // text below carries the message.
    Icon(
      painter = painterResource(R.drawable.ic_check_24),
      contentDescription = null,
      modifier = Modifier.size(32.dp),
      tint = palette.accent
    )
  }

  Spacer(Modifier.height(14.dp))

  Text(
    text = stringResource(R.string.SuperLike_converter_success_title),
    color = palette.textPrimary,
    fontSize = 22.sp,
    fontWeight = FontWeight.Bold,
    fontFamily = interFont
  )

  Spacer(Modifier.height(6.dp))

  // Bottom alignment lines up the bottoms of the 28sp figure and the 14sp label; the label's 4dp
  // bottom padding lifts it slightly above that shared edge.
  Row(
    verticalAlignment = Alignment.Bottom
  ) {
    Text(
      text = "+$amount",
      color = palette.accent,
      fontSize = 28.sp,
      fontWeight = FontWeight.Bold,
      fontFamily = interFont
    )
    Spacer(Modifier.width(6.dp))
    Text(
      text = stringResource(R.string.SuperLike_super_like),
      modifier = Modifier.padding(bottom = 4.dp),
      color = palette.textSecondary,
      fontSize = 14.sp,
      fontFamily = interFont
    )
  }

  Spacer(Modifier.height(4.dp))

  Text(
    text = stringResource(R.string.SuperLike_converter_success_caption),
    color = palette.textSecondary,
    fontSize = 13.sp,
    fontFamily = interFont
  )
}

@Composable
private fun BalancesPreview(state: ConverterUiState, palette: AboutPalette) {
  Column(
    modifier = Modifier.fillMaxWidth()
  ) {
    // The eyebrow is upper-cased in code with Kotlin's locale-invariant uppercase(), so the string
    // resource can keep normal casing.
    Text(
      text = stringResource(R.string.SuperLike_converter_balances_eyebrow).uppercase(),
      modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp),
      color = palette.textSecondary,
      fontSize = 13.sp,
      fontWeight = FontWeight.Normal,
      fontFamily = interFont,
      letterSpacing = 0.6.sp
    )

    Column(
      modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(CARD_RADIUS))
        .background(palette.cardBackground)
    ) {
      // spendableBalance is shown under the main label, and earnedBalance under the earned label
      // further down.
      BalanceRow(
        palette = palette,
        iconRes = R.drawable.ic_super_like_yellow_30,
        label = stringResource(R.string.SuperLike_converter_main_label),
        amount = state.balance.spendableBalance
      )

      // A 0.5dp separator inset by 60dp, which is the 16dp row padding plus the 32dp icon plus the
      // 12dp spacing, so it starts under the label text. Padding precedes height and background,
      // so the inset stays unfilled.
      Box(
        modifier = Modifier
          .fillMaxWidth()
          .padding(start = 60.dp)
          .height(0.5.dp)
          .background(palette.separator)
      )

      BalanceRow(
        palette = palette,
        iconRes = R.drawable.ic_super_like_purple_30,
        label = stringResource(R.string.SuperLike_converter_earned_label),
        amount = state.balance.earnedBalance
      )
    }
  }
}

/**
 * Draws one card line: an icon, then a label, then the amount, spaced 12dp apart.
 */
@Composable
private fun BalanceRow(
  palette: AboutPalette,
  iconRes: Int,
  label: String,
  amount: Int
) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = 16.dp, vertical = 12.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(12.dp)
  ) {
    // Color.Unspecified leaves the drawable's own colors untouched instead of tinting them.
    Icon(
      painter = painterResource(iconRes),
      contentDescription = null,
      modifier = Modifier.size(32.dp),
      tint = Color.Unspecified
    )
    // weight(1f) gives the label all the width left after the icon and the amount, pushing the
    // amount to the end edge.
    Text(
      text = label,
      modifier = Modifier.weight(1f),
      color = palette.textPrimary,
      fontSize = 15.sp,
      fontFamily = interFont
    )
    // The amount is printed as a plain integer with no grouping, so 1200 shows as "1200".
    Text(
      text = "$amount",
      color = palette.textPrimary,
      fontSize = 17.sp,
      fontWeight = FontWeight.SemiBold,
      fontFamily = interFont
    )
  }
}
