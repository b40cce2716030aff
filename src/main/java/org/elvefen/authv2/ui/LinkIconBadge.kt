/*
 * Draws a 24dp circular badge, filled with a translucent primary color, with a 13dp link icon
 * centered in it. Each instance is a composable lambda, so it can fill any `@Composable () ->
 * Unit` slot.
 */
package org.elvefen.authv2.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import org.thoughtcrime.securesms.R

internal class LinkIconBadge(
  private val colors: AuthV2Colors,
  private val isDark: Boolean,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    Box(contentAlignment = Alignment.Center) {
      // The fill uses the primary color at 20% alpha when isDark is true and 12% otherwise, while
      // the icon keeps full primary.
      Box(
        modifier = Modifier
          .size(24.dp)
          .background(
            color = colors.primary.copy(alpha = if (isDark) 0.20f else 0.12f),
            shape = CircleShape,
          ),
        contentAlignment = Alignment.Center,
      ) {
        // A null contentDescription marks the icon as decorative, so accessibility services skip
        // it.
        Icon(
          painter = painterResource(R.drawable.ic_fluent_link_24_regular),
          contentDescription = null,
          modifier = Modifier.size(13.dp),
          tint = colors.primary,
        )
      }
    }
  }
}
