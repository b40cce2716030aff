package org.elvefen.super_like.converter.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.elvefen.super_like.about.compose.AboutPalette
import org.elvefen.super_like.about.compose.interFont
import org.thoughtcrime.securesms.R

/**
 * The small presentation primitives the wallet layout assembles: the token half, the quick-pick
 * chips, the step buttons, and the divider. Colors come in from [AboutPalette].
 */

/** Alpha applied to a disabled quick-pick chip. */
private const val DISABLED_ALPHA = 0.4f

/** The diameter of the token icon that anchors each wallet half. */
private val WALLET_COIN_SIZE = 52.dp

/** The diameter of a round step button. */
private val STEP_BUTTON_SIZE = 32.dp

/** The height of the rule drawn across the converter divider. */
private val WALLET_DIVIDER_LINE = 1.dp

/** The diameter of the round knob that breaks the divider's line. */
private val WALLET_DIVIDER_KNOB = 28.dp

/** The height of a quick-pick chip. */
private val CHIP_HEIGHT = 42.dp

/** The corner radius of a quick-pick chip. */
private val CHIP_RADIUS = 14.dp

/**
 * One half of the converter: a short uppercase [eyebrow] followed by two round step buttons
 * ([onDecrement] / [onIncrement]), then a large [value] with the token icon to its `start` and a
 * [sub] caption beneath it.
 */
@Composable
fun WalletHalf(
  palette: AboutPalette,
  eyebrow: String,
  sub: String,
  value: Int,
  signed: Boolean,
  iconRes: Int,
  highlight: Boolean,
  canDecrement: Boolean,
  canIncrement: Boolean,
  onDecrement: () -> Unit,
  onIncrement: () -> Unit,
) {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = 20.dp, vertical = 18.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    // The eyebrow takes the remaining width so both step buttons sit together at the end of the row.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
      Text(
        text = eyebrow.uppercase(),
        modifier = Modifier.weight(1f),
        color = palette.textSecondary,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = interFont,
        letterSpacing = 0.6.sp
      )
      // Unicode minus sign rather than a hyphen, so it matches the width of the plus on the other
      // button.
      StepButton(palette, canDecrement, onDecrement, "\u2212")
      Spacer(Modifier.width(8.dp))
      StepButton(palette, canIncrement, onIncrement, "+")
    }
    Spacer(Modifier.height(14.dp))
    Row(
      horizontalArrangement = Arrangement.spacedBy(16.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      // Untinted so the coin artwork keeps its own colours.
      Icon(
        painter = painterResource(iconRes),
        contentDescription = null,
        modifier = Modifier.size(WALLET_COIN_SIZE),
        tint = Color.Unspecified
      )
      // Takes the width left after the coin and the 16 dp gap.
      Column(
        modifier = Modifier.weight(1f),
        // The value and its caption stacked, separated by a fixed spacer.
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {
        // With signed set, a plus sign is prefixed, so 25 shows as "+25". One line only, so a long
        // number never pushes the caption down.
        Text(
          text = if (signed) "+$value" else value.toString(),
          color = if (highlight) palette.accent else palette.textPrimary,
          fontSize = 40.sp,
          fontWeight = FontWeight.Bold,
          fontFamily = interFont,
          letterSpacing = (-1.2).sp,
          maxLines = 1
        )
        Spacer(Modifier.height(6.dp))
        // The caption may wrap to a second line; anything longer is cut off.
        Text(
          text = sub,
          color = palette.textSecondary,
          fontSize = 13.sp,
          fontFamily = interFont,
          maxLines = 2
        )
      }
    }
  }
}

/**
 * A preset quick-pick chip. The selected chip is filled with the accent; disabled chips are faded
 * and not clickable.
 */
@Composable
fun QuickPickChip(
  palette: AboutPalette,
  label: String,
  selected: Boolean,
  enabled: Boolean,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // Disabled is checked before selected, so a selected chip that is disabled shows the faded tint,
  // not the accent fill.
  val background = when {
    !enabled -> palette.accentTint.copy(alpha = DISABLED_ALPHA)
    selected -> palette.accent
    else -> palette.accentTint
  }

  // Same branch order as the background, so the label colour always matches the fill it sits on.
  val content = when {
    !enabled -> palette.accent.copy(alpha = DISABLED_ALPHA)
    selected -> palette.onAccent
    else -> palette.accent
  }

  // Clip comes before background and clickable, so both the fill and the press ripple follow the
  // rounded corners.
  Box(
    modifier = modifier
      .height(CHIP_HEIGHT)
      .clip(RoundedCornerShape(CHIP_RADIUS))
      .background(background)
      .clickable(enabled = enabled, onClick = onClick),
    contentAlignment = Alignment.Center
  ) {
    Text(
      text = label,
      color = content,
      fontSize = 14.sp,
      fontWeight = FontWeight.SemiBold,
      fontFamily = interFont
    )
  }
}

/** A round step button showing [symbol]; drawn without a background and in the hint colour when disabled. */
@Composable
fun StepButton(palette: AboutPalette, enabled: Boolean, onClick: () -> Unit, symbol: String) {
  // Disabled buttons are only the symbol in the hint colour, with no fill.
  val background = if (enabled) palette.accentTint else Color.Transparent
  val content = if (enabled) palette.accent else palette.textHint
  // Clipped to a circle before the fill and click, so a disabled button has no visible shape and
  // its ripple stays round.
  Box(
    modifier = Modifier
      .size(STEP_BUTTON_SIZE)
      .clip(CircleShape)
      .background(background)
      .clickable(enabled = enabled, onClick = onClick),
    contentAlignment = Alignment.Center
  ) {
    Text(symbol, color = content, fontSize = 18.sp, fontWeight = FontWeight.Medium, fontFamily = interFont)
  }
}

/**
 * The rule between the two halves: a hairline across the width with a round knob of [color] in the
 * middle holding the convert icon.
 */
@Composable
fun WalletDivider(palette: AboutPalette, color: Color) {
  Box(
    modifier = Modifier.fillMaxWidth().height(WALLET_DIVIDER_KNOB),
    contentAlignment = Alignment.Center
  ) {
    // Inset by the halves' horizontal padding on both sides.
    Box(Modifier.fillMaxWidth().padding(horizontal = 20.dp).height(WALLET_DIVIDER_LINE).background(palette.separator))
    // Declared after the line so it draws on top and hides the middle of it; the outer Box is as
    // tall as this knob, which centres the line through it.
    Box(
      modifier = Modifier.size(WALLET_DIVIDER_KNOB).clip(CircleShape).background(color),
      contentAlignment = Alignment.Center
    ) {
      // No content description, so accessibility services skip the icon.
      Icon(
        painter = painterResource(R.drawable.ic_super_like_convert),
        contentDescription = null,
        modifier = Modifier.size(14.dp),
        tint = palette.textSecondary
      )
    }
  }
}
