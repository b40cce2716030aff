/*
 * Renders the story-notification settings page: a top bar, one block holding a bell-icon row with
 * a switch, and a footer. The composable holds no state; it shows the enabled value passed in and
 * reports each toggle through onToggle. The caller must persist the change and recompose with the
 * new value for the switch to move.
 */
package org.elvefen.stories_v2.settings.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.elvefen.stories_v2.settings.ui.IconTile
import org.elvefen.stories_v2.settings.ui.SettingsBlock
import org.elvefen.stories_v2.settings.ui.SettingsFooter
import org.elvefen.stories_v2.settings.ui.SettingsRow
import org.elvefen.stories_v2.settings.ui.SettingsTopBar
import org.elvefen.stories_v2.settings.ui.settingsSwitchColors
import org.thoughtcrime.securesms.R

/**
 * Story notification toggle screen.
 */
@Composable
fun StoryNotificationsScreen(
  enabled: Boolean,
  onBack: () -> Unit,
  onToggle: (Boolean) -> Unit
) {
  // Status-bar padding keeps the top bar clear of the system bar, while the background still fills
  // the whole screen.
  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(MaterialTheme.colorScheme.background)
      .statusBarsPadding(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    SettingsTopBar(title = stringResource(R.string.story_settings_notifications), onBack = onBack)
    Spacer(Modifier.height(8.dp))

    SettingsBlock {
      // Tapping anywhere on the row negates the current value, matching the switch: with enabled =
      // true, either path calls onToggle(false).
      SettingsRow(
        title = stringResource(R.string.story_settings_notif_toggle_title),
        subtitle = stringResource(R.string.story_settings_notif_toggle_subtitle),
        icon = {
          IconTile(R.drawable.ic_bell_24, TintNotifications)
        },
        trailing = {
          Switch(
            checked = enabled,
            onCheckedChange = onToggle,
            colors = settingsSwitchColors()
          )
        },
        onClick = { onToggle(!enabled) }
      )
    }

    SettingsFooter(text = stringResource(R.string.story_settings_notif_footer))
  }
}

/**
 * Tint for the bell tile, visible only in this file.
 */
private val TintNotifications = Color(0xFF2E7CF6)
