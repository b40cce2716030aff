package org.elvefen.stories_v2.settings.hub

import androidx.compose.runtime.Composable
import org.elvefen.stories_v2.settings.ui.IconTile
import org.thoughtcrime.securesms.R

/**
 * Icon tiles for the rows of the Stories Settings hub.
 */
internal object ComposableSingletons {
  /**
   * Stored once so recompositions reuse the same lambda instances. Lambdas 1 and 2 share the bell
   * icon and differ only by tint.
   */
  internal val `lambda-1`: @Composable () -> Unit =
    @Composable { IconTile(R.drawable.ic_bell_24, tint = TintNotifications) }

  internal val `lambda-2`: @Composable () -> Unit =
    @Composable { IconTile(R.drawable.ic_bell_24, tint = TintNotifyAuthors) }

  internal val `lambda-3`: @Composable () -> Unit =
    @Composable { IconTile(R.drawable.ic_bell_disabled_24, tint = TintMutedNotify) }

  internal val `lambda-4`: @Composable () -> Unit =
    @Composable { IconTile(R.drawable.ic_hide_target, tint = TintHidden) }
}
