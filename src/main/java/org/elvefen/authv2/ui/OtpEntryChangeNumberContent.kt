/*
 * Draws the 'change number' label for a row on the OTP entry screen. It uses the hint colour while
 * verifying is true and the primary colour otherwise. The verifying flag and colours are fixed
 * when the object is built, and the skip test looks only at the changed bitmask passed in.
 */
package org.elvefen.authv2.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import kotlin.Unit
import kotlin.jvm.functions.Function3

import org.thoughtcrime.securesms.R

internal class OtpEntryChangeNumberContent(private val isVerifying: Boolean, private val colors: AuthV2Colors):  Function3<RowScope, Composer, Int, Unit> {
  @Composable
  override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
    // Skip when nothing relevant changed and the composer allows skipping.
    if (composer.skipping && changed and 0x11 xor 0x10 == 0) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-97318287, changed, -1, "org.elvefen.authv2.ui.OtpEntryScreen.<anonymous>.<anonymous>.<anonymous> (AuthV2OtpScreen.kt:246)")
      }
      Text(
        text = stringResource(R.string.auth_v2_otp_change_number),
        color = if (isVerifying) colors.textHint else colors.primary,
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
