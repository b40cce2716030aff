/*
 * Builds the contents of the send button as one row: a leading spinner or icon picked by the
 * current send phase, followed by that phase's label. The palette's onAccent colour tints every
 * part, and quantity and context are only passed on to the label lookup.
 */
package org.elvefen.super_like.sheet.compose

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.thoughtcrime.securesms.R

private class SendCtaContent(private val palette: SLPalette, private val quantity: Int, private val context: Context) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, current: SuperLikeSendPhase) {
    Row(
      horizontalArrangement = Arrangement.spacedBy(6.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Sending shows a spinner in place of an icon, and Send and AddBalance each show their own
      // icon. All three are 18dp, so the leading slot keeps one size across phases.
      when (current) {
        SuperLikeSendPhase.Sending ->
          CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = palette.onAccent,
            strokeWidth = 2.dp,
          )
        SuperLikeSendPhase.Send -> {
          // The icons have no content description, so the label next to them is the only text for
          // each phase.
          Icon(
            painter = painterResource(R.drawable.ic_sl_spark),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = palette.onAccent,
          )
        }
        SuperLikeSendPhase.AddBalance -> {
          Icon(
            painter = painterResource(R.drawable.ic_plus_20),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = palette.onAccent,
          )
        }
      }
      // The label is shown in every phase, including while sending, and its text comes from
      // sendPhaseLabel using the phase and quantity.
      Text(
        sendPhaseLabel(current, quantity, context),
        color = palette.onAccent,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = interFont,
      )
    }
  }
}
