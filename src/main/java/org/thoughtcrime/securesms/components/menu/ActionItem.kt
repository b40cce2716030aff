package org.thoughtcrime.securesms.components.menu

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

/**
 * One row of a [SignalContextMenu]: icon, title, and what a tap does. [tintRes] colours both the
 * icon and the title (e.g. red for a destructive action); 0 keeps the menu's own colour.
 */
class ActionItem @JvmOverloads constructor(
  @DrawableRes val iconRes: Int,
  val title: CharSequence,
  @ColorRes val tintRes: Int = 0,
  val action: Runnable
)
