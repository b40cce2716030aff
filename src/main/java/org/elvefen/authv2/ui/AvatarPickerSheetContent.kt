/*
 * Builds the body of a bottom sheet for choosing a profile avatar. It shows a title, three actions
 * for camera, gallery and initials, a three-column grid of preset avatars, and a done button. The
 * function returns a ColumnScope lambda instead of drawing directly, so the sheet that hosts it
 * supplies the scope. Every choice leaves through callbacks: initials and presets go to onSelect,
 * photos to their own callbacks, and only the done button calls onDismiss.
 */
package org.elvefen.authv2.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.elvefen.authv2.domain.AuthProfileAvatar
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.avatar.ProfileAvatarCatalog

/**
 * The selected value is only read to highlight a matching tile and is never changed here, so the
 * caller must pass the new avatar back in for the highlight to move.
 */
internal fun AvatarPickerSheetContent(
  colors: AuthV2Colors,
  selected: AuthProfileAvatar,
  onSelect: (AuthProfileAvatar) -> Unit,
  onDismiss: () -> Unit,
  onTakePhoto: () -> Unit,
  onChoosePhoto: () -> Unit,
): @Composable ColumnScope.() -> Unit = {
  Column(
    modifier = Modifier
      .widthIn(max = AUTH_V2_MAX_CONTENT_WIDTH)
      .fillMaxWidth()
      .fillMaxHeight(fraction = 0.92f)
      .align(Alignment.CenterHorizontally)
      .padding(horizontal = 24.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    Text(
      text = stringResource(R.string.auth_v2_avatar_choose),
      color = colors.textPrimary,
      fontWeight = FontWeight.SemiBold,
      style = MaterialTheme.typography.titleLarge,
    )

    Spacer(modifier = Modifier.height(22.dp))

    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceEvenly,
      verticalAlignment = Alignment.Top,
    ) {
      AvatarAction(
        icon = R.drawable.ic_camera_outline_24,
        label = stringResource(R.string.auth_v2_avatar_camera),
        onClick = onTakePhoto,
      )
      AvatarAction(
        icon = R.drawable.ic_gallery_outline_24,
        label = stringResource(R.string.auth_v2_avatar_photo),
        onClick = onChoosePhoto,
      )
      // The text action reports initials straight through onSelect, the same path the preset tiles
      // use, instead of through a separate callback.
      AvatarAction(
        icon = R.drawable.ic_profile_name_24,
        label = stringResource(R.string.auth_v2_avatar_text),
        onClick = { onSelect(AuthProfileAvatar.Initials) },
      )
    }

    Spacer(modifier = Modifier.height(24.dp))

    // weight(1f) gives the grid whatever height is left after the title, the actions and the
    // footer inside the 0.92 fraction, so the grid scrolls within that space.
    LazyVerticalGrid(
      columns = GridCells.Fixed(3),
      modifier = Modifier
        .fillMaxWidth()
        .weight(1f),
      verticalArrangement = Arrangement.spacedBy(16.dp),
      horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
      // Tiles are keyed by preset.key, so each key in selectablePresets must be unique, because
      // the lazy grid throws on duplicate keys.
      items(
        items = ProfileAvatarCatalog.selectablePresets,
        key = { it.key },
      ) { preset ->
        val avatar = AuthProfileAvatar.Preset(preset.key)
        // A tile is highlighted when the current avatar equals the Preset built from that tile's
        // key.
        AuthProfilePresetAvatarContent(
          preset = preset,
          selected = selected == avatar,
          colors = colors,
          modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .elveFenPressable { onSelect(avatar) },
        )
      }
    }

    Spacer(modifier = Modifier.height(8.dp))
    AuthPrimaryButton(
      text = stringResource(R.string.auth_v2_profile_done),
      onClick = onDismiss,
    )
    Spacer(modifier = Modifier.height(20.dp))
  }
}
