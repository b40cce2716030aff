/*
 * Shows the user's balance in a card with a replenish button. A null balance means loading: the
 * number's box gets a minimum width and a shimmer bar fills it. The box is sized by an invisible
 * "0" in the balance's own text style, so the row keeps the same height while loading and after
 * the number arrives. All colours come from one palette, and the button only forwards taps to
 * onReplenishClick.
 */
package org.elvefen.super_like.about.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.thoughtcrime.securesms.R

// Minimum width of the balance box while the shimmer is shown.
private val BALANCE_SHIMMER_WIDTH = 120.dp

/**
 * Balance card: eyebrow tag, large number, muted hint, primary CTA.
 *
 * @param mainBalance balance to show, or null while loading
 * @param onReplenishClick called when the user taps the replenish button
 */
@Composable
fun BalanceCard(mainBalance: Int?, onReplenishClick: () -> Unit) {
  // Read once and shared by every text and by the button colours below.
  val palette = rememberAboutPalette()
  AboutCard(contentPadding = PaddingValues(20.dp)) {
    Column(
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      // Kotlin's uppercase() ignores the device locale, so the eyebrow text is capitalised the
      // same way everywhere.
      Text(
        text = stringResource(id = R.string.SuperLike_about_balance_eyebrow).uppercase(),
        color = palette.textSecondary,
        fontSize = 13.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = interFont,
        letterSpacing = 0.6.sp
      )
      Spacer(Modifier.height(14.dp))
      Row(
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.Start
      ) {
        // A Box takes the size of its largest child. A balance such as 1250 is wider than the
        // placeholder "0" and sets the width; while loading, the 120dp minimum does.
        Box(
          modifier = if (mainBalance == null) {
            // Without this minimum, the box while loading would be only as wide as one "0" glyph,
            // leaving a narrow shimmer.
            Modifier.widthIn(min = BALANCE_SHIMMER_WIDTH)
          } else {
            Modifier
          }
        ) {
          // Invisible placeholder gives the box the size of the balance text.
          Text(
            text = "0",
            color = palette.textPrimary,
            fontSize = 56.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = interFont,
            letterSpacing = (-2).sp,
            modifier = Modifier.alpha(0f)
          )
          if (mainBalance == null) {
            // matchParentSize does not change how the box is measured, so the shimmer takes the
            // placeholder's height and at least 120dp of width.
            ShimmerBar(modifier = Modifier.matchParentSize())
          } else {
            // This text is drawn over the invisible "0" in the same style, so a balance of 0
            // overlaps it exactly.
            Text(
              text = mainBalance.toString(),
              color = palette.textPrimary,
              fontSize = 56.sp,
              fontWeight = FontWeight.Bold,
              fontFamily = interFont,
              letterSpacing = (-2).sp
            )
          }
        }
        Spacer(Modifier.width(8.dp))
        // The row aligns children at the bottom, and the 8dp bottom padding raises this smaller
        // label above the row's lower edge.
        Text(
          text = stringResource(id = R.string.SuperLike_super_like),
          color = palette.textSecondary,
          fontSize = 17.sp,
          fontWeight = FontWeight.Medium,
          fontFamily = interFont,
          modifier = Modifier
            .padding(bottom = 8.dp)
        )
      }
      Spacer(Modifier.height(6.dp))
      Text(
        text = stringResource(id = R.string.SuperLike_about_balance_desc),
        color = palette.textSecondary,
        fontSize = 14.sp,
        fontFamily = interFont
      )
      Spacer(Modifier.height(18.dp))
      // The button stays enabled while the balance is null, so taps reach onReplenishClick during
      // loading too.
      Button(
        onClick = onReplenishClick,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = palette.accent, contentColor = palette.onAccent),
        modifier = Modifier
          .fillMaxWidth()
          .height(48.dp)
      ) {
        Text(
          text = stringResource(id = R.string.SuperLike_about_balance_replenish),
          fontSize = 15.sp,
          fontWeight = FontWeight.SemiBold,
          fontFamily = interFont
        )
      }
    }
  }
}
