/*
 * Compose building blocks shared by the stories settings screens. A screen stacks a top bar, then
 * SettingsBlock groups that each hold SettingsRow entries, with an optional footer caption under a
 * block. A row takes a rounded tile (SettingsIcon or IconTile, both built on the private Tile) as
 * its leading icon. Its trailing slot can hold RowValueChevron or a switch styled with
 * settingsSwitchColors. Text and tint colours come from MaterialTheme. Block backgrounds come from
 * LocalStorySettingsColors, so that local must be provided above these composables.
 */
package org.elvefen.stories_v2.settings.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Top bar of a stories settings screen: back arrow and title. */
@Composable
fun SettingsTopBar(title: String, onBack: () -> Unit) {
  // A fixed 56dp height with the children centred vertically. The 4dp side padding leaves room for
  // the icon button's own touch area.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .height(56.dp)
      .padding(horizontal = 4.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    IconButton(onClick = onBack) {
      Icon(
        imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.onSurface
      )
    }
    Spacer(Modifier.width(8.dp))
    // The title keeps one line and ends in an ellipsis, so a long title never makes the bar
    // taller.
    Text(
      text = title,
      color = MaterialTheme.colorScheme.onSurface,
      fontSize = 20.sp,
      fontWeight = FontWeight.SemiBold,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis
    )
  }
}

/** A rounded group of rows on the row background of [LocalStorySettingsColors]. */
@Composable
fun SettingsBlock(content: @Composable ColumnScope.() -> Unit) {
  // Modifier order matters here. The padding comes first, so the rounded shape sits 16dp in from
  // each screen edge. The clip comes before the background, so the row colour is cut to the 14dp
  // corners and does not fill the padding.
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = 16.dp)
      .clip(RoundedCornerShape(14.dp))
      .background(LocalStorySettingsColors.current.rowBackground),
    content = content
  )
}

/** One tappable settings row: optional icon, title and subtitle, optional trailing content. */
@Composable
fun SettingsRow(
  title: String,
  subtitle: String? = null,
  icon: (@Composable () -> Unit)? = null,
  trailing: (@Composable () -> Unit)? = null,
  onClick: () -> Unit
) {
  // Clickable comes before the padding, so the tap area and ripple cover the whole padded row, not
  // just its content.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .clickable(onClick = onClick)
      .padding(horizontal = 16.dp, vertical = 12.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    // The gap after the icon is added only with an icon, so rows without one start their title
    // right at the 16dp padding.
    if (icon != null) {
      icon()
      Spacer(Modifier.width(14.dp))
    }
    // Weight 1 lets the text column take all the width left over, which pins the trailing content
    // to the end. Title and subtitle have no line limit, so long text wraps and makes the row
    // taller.
    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
      Text(
        text = title,
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 16.sp,
        lineHeight = 22.sp
      )
      // The 2dp gap and second line appear only with a subtitle. Otherwise the row holds just the
      // title.
      if (subtitle != null) {
        Spacer(Modifier.height(2.dp))
        Text(
          text = subtitle,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          fontSize = 14.sp,
          lineHeight = 20.sp
        )
      }
    }
    // The trailing slot gets a 12dp gap in front of it, so a switch or chevron never touches the
    // text column.
    if (trailing != null) {
      Spacer(Modifier.width(12.dp))
      trailing()
    }
  }
}

/** The current value of a row (if any) followed by a chevron. */
@Composable
fun RowValueChevron(value: String?) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    // With a null value only the chevron is drawn, with no gap in front of it.
    if (value != null) {
      Text(
        text = value,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 15.sp
      )
      Spacer(Modifier.width(4.dp))
    }
    Icon(
      imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
      contentDescription = null,
      tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
  }
}

/** A white vector icon on a rounded tile of [tint]. */
@Composable
fun SettingsIcon(imageVector: ImageVector, tint: Color) {
  // Shares the tile with IconTile. Only the source of the 18dp white icon differs: a vector here,
  // a drawable resource there.
  Tile(tint) {
    Icon(imageVector = imageVector, contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
  }
}

/** A white drawable icon on a rounded tile of [tint]. */
@Composable
fun IconTile(@DrawableRes icon: Int, tint: Color) {
  Tile(tint) {
    Icon(painter = painterResource(icon), contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
  }
}

/**
 * A 30dp box clipped to 8dp corners and filled with the tint. The icon inside is centred, so an
 * 18dp icon leaves 6dp on each side.
 */
@Composable
private fun Tile(tint: Color, content: @Composable () -> Unit) {
  Box(
    modifier = Modifier
      .size(30.dp)
      .clip(RoundedCornerShape(8.dp))
      .background(tint),
    contentAlignment = Alignment.Center
  ) {
    content()
  }
}

/** Caption under a block of rows. */
@Composable
fun SettingsFooter(text: String, modifier: Modifier = Modifier) {
  // The padding is chained after the caller's modifier. A start inset of 32dp is the 16dp
  // SettingsBlock padding plus the 16dp SettingsRow padding, so the caption lines up with the
  // title of a row that has no icon.
  Text(
    text = text,
    modifier = modifier.padding(start = 32.dp, end = 32.dp, top = 8.dp),
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    fontSize = 13.sp,
    lineHeight = 18.sp
  )
}

/** Switch colours of the stories settings: brand-coloured track when on. */
@Composable
fun settingsSwitchColors(): SwitchColors = SwitchDefaults.colors(
  checkedThumbColor = Color.White,
  checkedTrackColor = MaterialTheme.colorScheme.primary,
  checkedBorderColor = MaterialTheme.colorScheme.primary,
  uncheckedThumbColor = Color.White,
  uncheckedTrackColor = MaterialTheme.colorScheme.outline,
  uncheckedBorderColor = MaterialTheme.colorScheme.outline
)
