/*
 * Immutable holder for one extra theme color, the row background.
 */
package org.elvefen.stories_v2.settings.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
data class StorySettingsColors(
  val rowBackground: Color
)
