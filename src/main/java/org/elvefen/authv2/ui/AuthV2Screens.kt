package org.elvefen.authv2.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import org.elvefen.authv2.domain.PermissionDecision
import org.thoughtcrime.securesms.R

private val FREQUENT_COUNTRY_CODES = listOf("RU", "TR", "UZ", "TM", "BY", "KZ")

/**
 * Every state draws into a 22dp box, so switching between states never shifts the surrounding
 * layout.
 */
@Composable
private fun PermissionStatus(decision: PermissionDecision) {
  val colors = authV2Colors()
  when (decision) {
    // Only an outlined empty ring, with no fill or icon.
    PermissionDecision.NOT_REQUESTED ->
      Box(
        modifier = Modifier
          .size(22.dp)
          .border(1.5.dp, colors.pendingOutline, CircleShape)
      )

    PermissionDecision.REQUESTING ->
      Box(
        modifier = Modifier.size(22.dp),
        contentAlignment = Alignment.Center
      ) {
        // The 18dp spinner is centred inside the same 22dp box the other states use.
        CircularProgressIndicator(
          modifier = Modifier.size(18.dp),
          strokeWidth = 2.dp,
          color = colors.primary
        )
      }

    PermissionDecision.GRANTED ->
      StatusCircle(
        color = colors.primary,
        iconRes = R.drawable.ic_check_24_white
      )

    PermissionDecision.DENIED ->
      StatusCircle(
        color = colors.danger,
        iconRes = R.drawable.ic_close_14
      )
  }
}

@Composable
private fun StatusCircle(color: Color, iconRes: Int) {
  Box(
    modifier = Modifier
      .size(22.dp)
      .background(color = color, shape = CircleShape),
    contentAlignment = Alignment.Center
  ) {
    // With no content description, screen readers skip this icon, so the decision is shown here
    // only by colour and glyph.
    Icon(
      painter = painterResource(iconRes),
      contentDescription = null,
      modifier = Modifier.size(13.dp),
      tint = Color.White
    )
  }
}
