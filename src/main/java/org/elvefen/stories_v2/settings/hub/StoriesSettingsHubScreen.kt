/*
 * Renders the Stories settings hub as a fixed top bar above a scrollable block of four navigation
 * rows and a caption footer. It holds no state of its own beyond the scroll position. It reads
 * every displayed value from StoriesHubUiState and reports taps through onBack and onNavigate. The
 * caller must handle each route string passed to onNavigate: "notifications", "notify_authors",
 * "muted_notify" and "hidden".
 */
package org.elvefen.stories_v2.settings.hub

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.NotificationsOff
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.elvefen.stories_v2.settings.ui.SettingsBlock
import org.elvefen.stories_v2.settings.ui.SettingsFooter
import org.elvefen.stories_v2.settings.ui.SettingsIcon
import org.elvefen.stories_v2.settings.ui.SettingsRow
import org.elvefen.stories_v2.settings.ui.SettingsTopBar
import org.elvefen.stories_v2.settings.ui.RowValueChevron
import org.thoughtcrime.securesms.R

/**
 * Opaque ARGB icon tints, one per hub row; internal visibility lets other files in this module
 * reuse them.
 */
internal val TintNotifications = Color(0xFF2E7CF6)
internal val TintNotifyAuthors = Color(0xFF34C759)
internal val TintMutedNotify = Color(0xFF8E8E93)
internal val TintHidden = Color(0xFFFF3B30)


/**
 * Stories settings hub: one row per sub-screen, each showing its current value or count.
 * [onNavigate] receives the route key of the tapped row.
 */
@Composable
fun StoriesSettingsHubScreen(
  state: StoriesHubUiState,
  onBack: () -> Unit,
  onNavigate: (String) -> Unit
) {
  // Background is applied before statusBarsPadding, so the color fills the area behind the status
  // bar while the content below it is inset.
  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(MaterialTheme.colorScheme.background)
      .statusBarsPadding()
  ) {
    SettingsTopBar(stringResource(R.string.preferences__stories), onBack)
    // Only this inner column scrolls, so the top bar above it stays in place while the rows and
    // footer move.
    Column(
      modifier = Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
    ) {
      Spacer(Modifier.height(8.dp))
      // Row order here is the on-screen order; each row's onClick sends its own route key,
      // independent of position.
      SettingsBlock {
        SettingsRow(
          title = stringResource(R.string.story_settings_notifications),
          icon = { SettingsIcon(Icons.Rounded.Notifications, TintNotifications) },
          trailing = {
            RowValueChevron(
              stringResource(
                if (state.notificationsEnabled) R.string.story_settings_on
                else R.string.story_settings_off
              )
            )
          },
          onClick = { onNavigate("notifications") }
        )
        SettingsRow(
          title = stringResource(R.string.story_settings_notify_authors),
          icon = { SettingsIcon(Icons.Rounded.Person, TintNotifyAuthors) },
          trailing = { RowValueChevron(state.notifyAuthorsCount?.toString()) },
          onClick = { onNavigate("notify_authors") }
        )
        SettingsRow(
          title = stringResource(R.string.story_settings_muted_notify),
          icon = { SettingsIcon(Icons.Rounded.NotificationsOff, TintMutedNotify) },
          trailing = { RowValueChevron(state.mutedNotifyCount?.toString()) },
          onClick = { onNavigate("muted_notify") }
        )
        SettingsRow(
          title = stringResource(R.string.story_hidden_title),
          icon = { SettingsIcon(Icons.Rounded.Visibility, TintHidden) },
          trailing = { RowValueChevron(state.hiddenCount?.toString()) },
          onClick = { onNavigate("hidden") }
        )
      }

      // The footer sits inside the scrolling column and scrolls with the rows; the 24.dp bottom
      // padding keeps space below it at the end of the scroll.
      SettingsFooter(
        text = stringResource(R.string.story_settings_hub_caption),
        modifier = Modifier.padding(bottom = 24.dp)
      )
    }
  }
}
