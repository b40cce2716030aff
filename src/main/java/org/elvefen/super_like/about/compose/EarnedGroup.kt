/*
 * Renders the earned group: a heading and a card holding the earned-balance row, a separator, and
 * a convert action row. EarnedGroup treats a null balance as not yet known; it passes the balance
 * down, and from its nullness derives whether the convert row is enabled. While the balance is
 * null, the amount row shows a fixed-size shimmer and the convert row is dimmed and ignores taps.
 */
package org.elvefen.super_like.about.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.thoughtcrime.securesms.R

/**
 * Opacity for the whole convert row while it is disabled.
 */
private const val DISABLED_ALPHA = 0.4f

// Row padding + icon + spacer, so the separator starts under the row title
// rather than running edge-to-edge.
private const val ROW_CONTENT_LEFT_INSET = 16 + 28 + 14

/**
 * Gives the row a minimum height even when its content is shorter.
 */
private val ROW_MIN_HEIGHT = 44.dp
private val AMOUNT_SHIMMER_WIDTH = 48.dp
private val AMOUNT_SHIMMER_HEIGHT = 18.dp

@Composable
fun EarnedGroup(
  earnedBalance: Int?,
  onConvertClick: () -> Unit
) {
  // Only null disables conversion; a balance of 0 still enables the action.
  val convertEnabled = earnedBalance != null
  Column(modifier = Modifier.fillMaxWidth()) {
    AboutEyebrow(text = stringResource(R.string.SuperLike_about_earned_eyebrow))
    AboutCard {
      Column(modifier = Modifier.fillMaxWidth()) {
        EarnedAmountRow(earnedBalance = earnedBalance)
        AboutRowSeparator(ROW_CONTENT_LEFT_INSET)
        ConvertActionRow(
          enabled = convertEnabled,
          onClick = onConvertClick
        )
      }
    }
  }
}

@Composable
private fun EarnedAmountRow(
  earnedBalance: Int?
) {
  val palette = rememberAboutPalette()
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .heightIn(min = ROW_MIN_HEIGHT)
      .padding(horizontal = 16.dp, vertical = 12.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    // Full-color icon, drawn without a tint.
    Icon(
      painter = painterResource(R.drawable.ic_super_like_purple_100_30),
      contentDescription = null,
      modifier = Modifier.size(28.dp),
      tint = Color.Unspecified
    )
    Spacer(modifier = Modifier.width(14.dp))
    // weight(1f) takes the width left over, which pushes the amount to the row's end; a long title
    // is cut to one ellipsized line instead of wrapping.
    Text(
      text = stringResource(R.string.SuperLike_about_earned_row_title),
      modifier = Modifier.weight(1f),
      color = palette.textPrimary,
      fontSize = 16.sp,
      fontFamily = interFont,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis
    )
    Spacer(modifier = Modifier.width(12.dp))
    // Null shows a fixed 48 by 18 dp placeholder, so the row keeps a stable layout until the
    // balance arrives.
    if (earnedBalance == null) {
      ShimmerBar(
        modifier = Modifier
          .width(AMOUNT_SHIMMER_WIDTH)
          .height(AMOUNT_SHIMMER_HEIGHT)
      )
    } else {
      // The balance is shown as a plain integer, so 1234 renders as "1234".
      Text(
        text = earnedBalance.toString(),
        color = palette.textSecondary,
        fontSize = 17.sp,
        fontFamily = interFont,
        maxLines = 1
      )
    }
  }
}

@Composable
private fun ConvertActionRow(
  enabled: Boolean,
  onClick: () -> Unit
) {
  val palette = rememberAboutPalette()
  // Clickable comes before padding, so the padded area also counts as the tap target. When
  // disabled, taps are ignored and the row's content is drawn at DISABLED_ALPHA.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .clickable(enabled = enabled, onClick = onClick)
      .padding(horizontal = 16.dp, vertical = 12.dp)
      .alpha(if (enabled) 1f else DISABLED_ALPHA),
    verticalAlignment = Alignment.CenterVertically
  ) {
    // A 30 dp rounded accent tile, with the 18 dp icon centered and tinted with the palette's
    // onAccent colour.
    Box(
      modifier = Modifier
        .size(30.dp)
        .clip(RoundedCornerShape(10.dp))
        .background(palette.accent),
      contentAlignment = Alignment.Center
    ) {
      Icon(
        painter = painterResource(R.drawable.ic_super_like_convert),
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = palette.onAccent
      )
    }
    Spacer(modifier = Modifier.width(14.dp))
    // Uses the accent colour, so the label matches the tile; weight(1f) fills the rest of the row.
    Text(
      text = stringResource(R.string.SuperLike_about_convert_action),
      modifier = Modifier.weight(1f),
      color = palette.accent,
      fontSize = 16.sp,
      fontFamily = interFont
    )
  }
}
