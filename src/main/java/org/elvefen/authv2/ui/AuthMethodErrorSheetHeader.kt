/*
 * Draws the error sheet's header as a centered column: a circular badge holding a cancel icon,
 * then the title and the message below it. The class keeps only the colors and two strings it was
 * built with, and each invoke call reads them and emits the layout, with no state carried between
 * calls.
 */
package org.elvefen.authv2.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.thoughtcrime.securesms.R

/**
 * Header of the auth method error sheet: a danger-tinted cancel icon in a circle,
 * followed by the centered title and message.
 */
internal class AuthMethodErrorSheetHeader(
  private val colors: AuthV2Colors,
  private val title: String,
  private val message: String
) {

  @Composable
  operator fun invoke() {
    Column(
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally,
      modifier = Modifier.padding(horizontal = 22.dp, vertical = 24.dp)
    ) {
      // The badge is 76dp across and is filled with the danger color at 12% alpha, so the icon's
      // own color shows as a faint tint behind it.
      Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
          .size(76.dp)
          .background(colors.danger.copy(alpha = 0.12f), CircleShape)
      ) {
        // The null contentDescription makes accessibility services skip the icon, so the title and
        // message carry the meaning.
        Icon(
          painter = painterResource(R.drawable.ic_cancel_36),
          contentDescription = null,
          tint = colors.danger,
          modifier = Modifier.size(42.dp)
        )
      }
      // The 18dp gap above the title is wider than the 8dp gap above the message, which sets the
      // badge apart from the two texts.
      Spacer(Modifier.height(18.dp))
      Text(
        title,
        color = colors.textPrimary,
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        lineHeight = 25.sp
      )
      Spacer(Modifier.height(8.dp))
      Text(
        message,
        color = colors.textSecondary,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
        lineHeight = 20.sp
      )
    }
  }
}
