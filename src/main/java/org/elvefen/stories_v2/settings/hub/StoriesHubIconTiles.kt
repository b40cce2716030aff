package org.elvefen.stories_v2.settings.hub

import androidx.compose.runtime.Composable
import org.elvefen.stories_v2.settings.ui.IconTile
import org.thoughtcrime.securesms.R

/**
 * Icon tiles for the rows of the Stories Settings hub.
 */
internal object StoriesHubIconTiles {
  /**
   * Stored once so recompositions reuse the same lambda instances. The first two tiles share the
   * bell icon and differ only by tint.
   */
  internal val notificationsTile: @Composable () -> Unit =
    @Composable { IconTile(R.drawable.ic_bell_24, tint = TintNotifications) }

  internal val notifyAuthorsTile: @Composable () -> Unit =
    @Composable { IconTile(R.drawable.ic_bell_24, tint = TintNotifyAuthors) }

  internal val mutedNotifyTile: @Composable () -> Unit =
    @Composable { IconTile(R.drawable.ic_bell_disabled_24, tint = TintMutedNotify) }

  internal val hiddenTile: @Composable () -> Unit =
    @Composable { IconTile(R.drawable.ic_hide_target, tint = TintHidden) }
}
