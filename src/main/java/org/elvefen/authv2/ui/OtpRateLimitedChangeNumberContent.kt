/*
 * Draws the 'change number' label on the rate-limited OTP screen as 14 sp medium text in the
 * primary colour of the captured colour set. Unlike the entry-screen version it holds no flag, so
 * its look depends only on the colours passed in.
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

internal class OtpRateLimitedChangeNumberContent(private val colors: AuthV2Colors):  Function3<RowScope, Composer, Int, Unit> {
  @Composable
  override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
    // Skip when nothing relevant changed and the composer allows skipping.
    if (composer.skipping && changed and 0x11 xor 0x10 == 0) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-1329376654, changed, -1, "org.elvefen.authv2.ui.OtpRateLimitedScreen.<anonymous>.<anonymous> (AuthV2OtpScreen.kt:815)")
      }
      Text(
        text = stringResource(R.string.auth_v2_otp_change_number),
        color = colors.primary,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
