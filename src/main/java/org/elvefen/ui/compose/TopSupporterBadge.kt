/*
 * Draws the badge as one Row: a small crown icon followed by a short label, both in a single tint,
 * on a fill of that same tint at 13% alpha, so the pill reads as a paler shade of its own icon and
 * text.
 */
package org.elvefen.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.elvefen.utils.levelTierColor
import org.thoughtcrime.securesms.R

/**
 * The colored "Top supporter" status pill, tinted by the level's tier color.
 */
@Composable
fun TopSupporterBadge(level: Int, modifier: Modifier = Modifier, family: FontFamily? = null) {
  // The tint is computed once from the level and feeds the fill, the icon and the text, so all
  // three change together.
  val tint = Color(levelTierColor(level))
  // Clip comes before background so the fill takes the circle shape, and padding after background
  // keeps the space inside the fill.
  Row(
    modifier = modifier
      .clip(CircleShape)
      .background(tint.copy(alpha = 0.13f))
      .padding(horizontal = 6.dp, vertical = 2.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // A null contentDescription leaves the icon out of accessibility, since the label beside it
    // carries the meaning.
    Icon(
      painter = painterResource(R.drawable.ic_top_supporter_crown),
      contentDescription = null,
      modifier = Modifier.size(11.dp),
      tint = tint,
    )
    // A null family falls back to the default font.
    Text(
      text = stringResource(R.string.SuperLike_top_supporter),
      modifier = Modifier.padding(start = 3.dp),
      color = tint,
      fontSize = 10.sp,
      fontWeight = FontWeight.ExtraBold,
      fontFamily = family,
    )
  }
}
