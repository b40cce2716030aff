/*
 * Builds the Compose pieces of the SuperLike top-up screen: a card showing the current balance,
 * one selectable row per purchasable pack, and a skeleton row used while packs load. The balance
 * card and pack rows take their colours from a caller-supplied AboutPalette, while the skeleton
 * row remembers its own. A pack row reads its selection from pack.isSelected and reports taps
 * through onClick, so the caller owns selection state. It also relies on the caller for
 * savingsPercent and for whether it is the last row. The skeleton reuses the coin size, padding
 * and spacing of the real row so swapping one for the other keeps the list geometry stable.
 */
package org.elvefen.super_like.top_up.compose

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.util.Locale
import org.elvefen.request.models.SuperLikePackages
import org.elvefen.super_like.about.compose.AboutPalette
import org.elvefen.super_like.about.compose.ShimmerBar
import org.elvefen.super_like.about.compose.interFont
import org.elvefen.super_like.about.compose.rememberAboutPalette
import org.thoughtcrime.securesms.R

private val COIN_SIZE = 40.dp
private val CARD_RADIUS = 18.dp
/**
 * 70dp equals the row's 16dp start padding plus the 40dp coin plus the 14dp spacing, so the
 * separator starts under the text column rather than under the coin.
 */
private val ROW_SEPARATOR_INSET = 70.dp
private val ACCENT_BAR_WIDTH = 3.dp

/**
 * Duration of the background colour fade when a row's selection changes.
 */
private const val SELECTION_ANIM_MS = 140

/**
 * Top header card that shows the user's current SuperLike balance.
 */
@Composable
fun TopUpCompactBalance(
  balance: Int,
  palette: AboutPalette,
) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .clip(RoundedCornerShape(CARD_RADIUS))
      .background(palette.cardBackground)
      .padding(horizontal = 16.dp, vertical = 12.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    Image(
      painter = painterResource(R.drawable.ic_super_like_yellow_30),
      modifier = Modifier.size(36.dp),
    )
    Column(
      modifier = Modifier.weight(1f),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // Locale.ROOT keeps the upper-casing independent of the device locale's casing rules, such
      // as the Turkish dotted i.
      Text(
        text = stringResource(R.string.SuperLike_topup_balance_label).uppercase(Locale.ROOT),
        color = palette.textSecondary,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = interFont,
        letterSpacing = 0.8.sp,
      )
      Spacer(Modifier.height(2.dp))
      // Bottom alignment plus the 1dp bottom padding on the smaller label lines the label up with
      // the foot of the larger number.
      Row(
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.Start,
      ) {
        Text(
          text = balance.toString(),
          color = palette.textPrimary,
          fontSize = 20.sp,
          fontWeight = FontWeight.Bold,
          fontFamily = interFont,
        )
        Spacer(Modifier.width(4.dp))
        Text(
          text = stringResource(R.string.SuperLike_super_like),
          color = palette.textSecondary,
          fontSize = 13.sp,
          fontWeight = FontWeight.Medium,
          fontFamily = interFont,
          modifier = Modifier.padding(bottom = 1.dp),
        )
      }
    }
  }
}

/**
 * One row inside the package picker. Tapping invokes [onClick]; selection state is reflected by an
 * accent-tinted background and a left accent bar.
 */
@Composable
fun TopUpPackRow(
  pack: SuperLikePackages,
  savingsPercent: Int,
  isLast: Boolean,
  palette: AboutPalette,
  onClick: () -> Unit,
) {
  // Whenever pack.isSelected flips, the colour animates between accentTint and transparent over
  // SELECTION_ANIM_MS instead of jumping.
  val backgroundColor by animateColorAsState(
    targetValue = if (pack.isSelected) palette.accentTint else Color.Transparent,
    animationSpec = tween(durationMillis = SELECTION_ANIM_MS),
    label = "topup-row-bg",
  )

  Column(
    modifier = Modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // clickable comes before background and padding, so the whole row, padding included, is the
    // tap target. Background before the padding fills the full width. When the row is selected,
    // its content shifts right by ACCENT_BAR_WIDTH.
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .clickable(onClick = onClick)
        .background(backgroundColor)
        .padding(start = if (pack.isSelected) ACCENT_BAR_WIDTH else 0.dp)
        .padding(horizontal = 16.dp, vertical = 14.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
      CoinIcon(url = pack.iconUrl)

      Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        Row(
          verticalAlignment = Alignment.Bottom,
          horizontalArrangement = Arrangement.Start,
        ) {
          Text(
            text = pack.quantity.toString(),
            color = palette.textPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = interFont,
          )
          Spacer(Modifier.width(6.dp))
          Text(
            text = stringResource(R.string.SuperLike_super_like),
            color = palette.textSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = interFont,
            modifier = Modifier.padding(bottom = 1.dp),
          )
        }

        // A positive bonus wins over savings. For example, bonusPercent 10 with savingsPercent 15
        // shows the bonus badge. A null or zero bonus with savingsPercent 0 gives null, so neither
        // the spacer nor the badge is drawn.
        val badge = packBadge(packages = pack, savingsPercent = savingsPercent)
        if (badge != null) {
          Spacer(Modifier.height(3.dp))
          Text(
            text = badge,
            color = palette.accent,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = interFont,
          )
        }
      }

      // A non-null store-formatted price is shown as is. Only when it is null is the price built
      // from priceTmt and currency through the string resource.
      val price = pack.formattedStorePrice
        ?: stringResource(
          R.string.SuperLike_topup_price_with_currency,
          pack.priceTmt,
          pack.currency,
        )
      Text(
        text = price,
        color = palette.textPrimary,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = interFont,
      )
    }

    // The last row draws no separator, so the list ends without a trailing divider.
    if (!isLast) {
      Box(
        modifier = Modifier
          .fillMaxWidth()
          .padding(start = ROW_SEPARATOR_INSET)
          .height(0.5.dp)
          .background(palette.separator),
      )
    }
  }
}

// ---------- Private helpers ------------------------------------------------------------------

/** Decorative image without a content description. */
@Composable
private fun Image(
  painter: Painter,
  modifier: Modifier,
) {
  // Fully qualified because the private Image above shadows the foundation Image inside this file.
  androidx.compose.foundation.Image(
    painter = painter,
    contentDescription = null,
    modifier = modifier,
  )
}

@Composable
private fun CoinIcon(url: String?) {
  // Fixed size so coil loads don't shift layout.
  AsyncImage(
    model = url,
    contentDescription = null,
    modifier = Modifier.size(COIN_SIZE),
  )
}

/**
 * Composable because stringResource can only be called during composition. It returns null when no
 * badge applies.
 */
@Composable
private fun packBadge(
  packages: SuperLikePackages,
  savingsPercent: Int,
): String? = when {
  (packages.bonusPercent ?: 0) > 0 ->
    stringResource(R.string.SuperLike_topup_bonus_badge, packages.bonusPercent ?: 0)
  // Reached only when bonusPercent is null or not positive.
  savingsPercent > 0 ->
    stringResource(R.string.SuperLike_topup_savings_percent, savingsPercent)
  else -> null
}

// ---------- Skeleton state --------------------------------------------------------------------

/** Skeleton row shown while the packs list is loading. Mirrors the geometry of [TopUpPackRow]. */
@Composable
fun TopUpPackRowShimmer() {
  // The skeleton has no palette parameter, so it pulls the palette itself for the placeholder
  // colour.
  val palette = rememberAboutPalette()
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = 16.dp, vertical = 14.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(14.dp),
  ) {
    // A circle of COIN_SIZE stands where the coin image sits in a real row.
    Box(
      modifier = Modifier
        .size(COIN_SIZE)
        .clip(CircleShape)
        .background(palette.separator),
    )
    Column(
      modifier = Modifier.weight(1f),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // The bar takes the place of the quantity line, inside a weighted column, so it pushes the
      // price placeholder to the end, matching the real row.
      ShimmerBar(modifier = Modifier.width(120.dp).height(16.dp))
    }
    // The bar takes the place of the price text at the row's end.
    ShimmerBar(modifier = Modifier.width(64.dp).height(16.dp))
  }
}
