/*
 * Draws perk icons as 28dp rounded-square badges filled with a caller-given color and holding a
 * centered 16dp white glyph. The glyph comes either from a local drawable picked by
 * UserLevelIconKey through perkIconRes, or from a remote URL loaded by Coil.
 */
package org.elvefen.user_level.compose

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import org.elvefen.user_level.catalog.UserLevelIconKey
import org.thoughtcrime.securesms.R

/**
 * Square rounded badges with a white perk glyph.
 */

private val BadgeSize = 28.dp
private val BadgeRadius = 8.dp
private val BadgeGlyph = 16.dp

@Composable
internal fun IconBadge(
  key: UserLevelIconKey,
  color: Color,
  modifier: Modifier = Modifier,
) {
  // The clip comes before the background so the fill takes the rounded shape; swapped, the color
  // would paint square corners.
  Box(
    modifier = modifier
      .size(BadgeSize)
      .clip(RoundedCornerShape(BadgeRadius))
      .background(color),
    contentAlignment = Alignment.Center,
  ) {
    PerkGlyph(key = key, color = Color.White, size = BadgeGlyph)
  }
}

@Composable
fun RemotePerkBadge(
  iconUrl: String,
  color: Color,
  modifier: Modifier = Modifier,
) {
  Box(
    modifier = modifier
      .size(BadgeSize)
      .clip(RoundedCornerShape(BadgeRadius))
      .background(color),
    contentAlignment = Alignment.Center,
  ) {
    // The white SrcIn tint keeps only the image's alpha, so a remote icon shows as a white
    // silhouette of its opaque pixels.
    AsyncImage(
      model = iconUrl,
      contentDescription = null,
      modifier = Modifier.size(BadgeGlyph),
      colorFilter = ColorFilter.tint(Color.White),
    )
  }
}

@Composable
internal fun PerkGlyph(
  key: UserLevelIconKey,
  color: Color,
  size: Dp,
  modifier: Modifier = Modifier,
) {
  // A null contentDescription marks the glyph as decorative for accessibility.
  Icon(
    painter = painterResource(perkIconRes(key)),
    contentDescription = null,
    modifier = modifier.size(size),
    tint = color,
  )
}

@DrawableRes
private fun perkIconRes(key: UserLevelIconKey): Int = when (key) {
  UserLevelIconKey.SEND -> R.drawable.ic_user_level_send
  UserLevelIconKey.CALENDAR -> R.drawable.ic_user_level_calendar
  UserLevelIconKey.BOLT -> R.drawable.ic_user_level_bolt
}
