/*
 * Renders the converter's configure step from a ConverterUiState snapshot. It shows either an
 * explanatory empty card or a two-half wallet card above a row of quick-pick chips. It keeps no
 * state of its own: every number and enabled flag comes from the state, and user actions leave
 * only through the three callbacks. The wallet buttons send signed step deltas, while the chips
 * send an absolute earned amount for the caller to apply.
 */
package org.elvefen.super_like.converter.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.elvefen.super_like.about.compose.AboutPalette
import org.elvefen.super_like.about.compose.interFont
import org.elvefen.super_like.converter.state.ConverterUiState
import org.thoughtcrime.securesms.R

private val EMPTY_COIN_SIZE = 72.dp
/**
 * Drawn at 35% opacity so the empty-state coin reads as faded.
 */
private const val EMPTY_COIN_ALPHA = 0.35f
private val CARD_RADIUS = 22.dp

/**
 * The wallet card for the configure step. The top half draws from the earned
 * balance; the bottom half shows the Super Likes gained. Below sit quick-pick
 * chips for fixed amounts and for the whole earned maximum. When nothing can be
 * converted, an empty state is shown instead.
 */
@Composable
internal fun ConverterConfigureStep(
  state: ConverterUiState,
  palette: AboutPalette,
  onEarnedDelta: (Int) -> Unit,
  onMainDelta: (Int) -> Unit,
  onPickEarned: (Int) -> Unit
) {
  // The empty branch replaces both the card and the chips, so no callback can fire while nothing
  // is convertible.
  if (!state.canConvertAnything) {
    EmptyState(palette, state.balance.earnedBalance, state.minToConvert)
  } else {
    WalletCard(state, palette, onEarnedDelta, onMainDelta)
    Spacer(Modifier.height(10.dp))
    QuickPicks(state, palette, onPickEarned)
  }
}

/**
 * Both halves use the same enabled rules, keyed to the earned amount, so the lower half's buttons
 * grey out exactly when the upper half's do, even though they send stepMain through onMainDelta.
 * With a minimum of 50 and an earnedMax of 200, an amount of 50 disables only minus and an amount
 * of 200 disables only plus.
 */
@Composable
private fun WalletCard(
  state: ConverterUiState,
  palette: AboutPalette,
  onEarnedDelta: (Int) -> Unit,
  onMainDelta: (Int) -> Unit
) {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .clip(RoundedCornerShape(CARD_RADIUS))
      .background(palette.cardBackground)
  ) {
    // The upper half shows the chosen amount unsigned, and its sub text is formatted with the
    // earned balance and state.remaining.
    WalletHalf(
      palette = palette,
      eyebrow = stringResource(R.string.SuperLike_converter_eyebrow_from),
      sub = stringResource(
        R.string.SuperLike_converter_from_sub,
        state.balance.earnedBalance,
        state.remaining
      ),
      value = state.amount,
      signed = false,
      iconRes = R.drawable.ic_super_like_purple_30,
      highlight = false,
      canDecrement = state.amount > state.minToConvert,
      canIncrement = state.amount < state.earnedMax,
      onDecrement = { onEarnedDelta(-state.stepEarned) },
      onIncrement = { onEarnedDelta(state.stepEarned) }
    )
    WalletDivider(palette, palette.cardBackground)
    // The lower half shows mainGained signed and highlighted, and its sub text is formatted with
    // newMain and the current spendable balance.
    WalletHalf(
      palette = palette,
      eyebrow = stringResource(R.string.SuperLike_converter_eyebrow_to),
      sub = stringResource(
        R.string.SuperLike_converter_to_sub,
        state.newMain,
        state.balance.spendableBalance
      ),
      value = state.mainGained,
      signed = true,
      iconRes = R.drawable.ic_super_like_yellow_30,
      highlight = true,
      canDecrement = state.amount > state.minToConvert,
      canIncrement = state.amount < state.earnedMax,
      onDecrement = { onMainDelta(-state.stepMain) },
      onIncrement = { onMainDelta(state.stepMain) }
    )
  }
}

@Composable
private fun EmptyState(palette: AboutPalette, earnedBalance: Int, minToConvert: Int) {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .clip(RoundedCornerShape(CARD_RADIUS))
      .background(palette.cardBackground)
      .padding(horizontal = 24.dp, vertical = 36.dp),
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    // Color.Unspecified leaves the drawable's own colors untinted.
    Icon(
      painter = painterResource(R.drawable.ic_super_like_purple_30),
      contentDescription = null,
      modifier = Modifier
        .size(EMPTY_COIN_SIZE)
        .alpha(EMPTY_COIN_ALPHA),
      tint = Color.Unspecified
    )
    Spacer(Modifier.height(18.dp))
    Text(
      text = stringResource(R.string.SuperLike_converter_empty_title),
      color = palette.textPrimary,
      fontSize = 17.sp,
      fontWeight = FontWeight.SemiBold,
      fontFamily = interFont
    )
    Spacer(Modifier.height(8.dp))
    // A zero balance gets its own message. A positive balance instead fills the below-minimum
    // string with the balance and the minimum, for example 30 earned and 50 required.
    val sub = if (earnedBalance == 0) {
      stringResource(R.string.SuperLike_converter_empty_zero)
    } else {
      stringResource(R.string.SuperLike_converter_empty_below_min, earnedBalance, minToConvert)
    }
    Text(
      text = sub,
      color = palette.textSecondary,
      fontSize = 14.sp,
      fontFamily = interFont,
      textAlign = TextAlign.Center,
      modifier = Modifier.padding(horizontal = 8.dp)
    )
  }
}

/**
 * Fixed chip amounts in earned units, each sent as the target value for state.amount.
 */
private val FIXED_PICKS = listOf(50, 100, 200)

@Composable
private fun QuickPicks(state: ConverterUiState, palette: AboutPalette, onPickEarned: (Int) -> Unit) {
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.Top
  ) {
    FIXED_PICKS.forEach { value ->
      val active = state.amount == value
      // A fixed chip is enabled only when its value lies between minToConvert and earnedMax
      // inclusive. With a minimum of 50 and a maximum of 120, the 50 and 100 chips are enabled and
      // 200 is not.
      val enabled = value <= state.earnedMax && state.minToConvert <= value
      QuickPickChip(
        palette = palette,
        label = value.toString(),
        selected = active,
        enabled = enabled,
        onClick = { onPickEarned(value) },
        modifier = Modifier.weight(1f)
      )
    }
    // The all chip is always enabled and sends earnedMax. Selection uses plain equality, so if
    // earnedMax is 100, both this chip and the 100 chip show selected at once.
    QuickPickChip(
      palette = palette,
      label = stringResource(R.string.SuperLike_converter_pick_all),
      selected = state.amount == state.earnedMax,
      enabled = true,
      onClick = { onPickEarned(state.earnedMax) },
      modifier = Modifier.weight(1f)
    )
  }
}
