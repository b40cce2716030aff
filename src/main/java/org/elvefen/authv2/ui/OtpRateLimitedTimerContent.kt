/*
 * Shows the 'try again in' message on the rate-limited OTP screen, passing the captured timer
 * string as the format resource's one argument. The text is 17 sp semibold with no colour given,
 * so its colour comes from the text style or LocalContentColor.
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

/**
 * timer is already formatted text and is held as an immutable property, so showing a different
 * value needs a new instance.
 */
internal class OtpRateLimitedTimerContent(private val timer: String):  Function3<RowScope, Composer, Int, Unit> {
  @Composable
  override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
    // Skip when nothing relevant changed and the composer allows skipping.
    if (composer.skipping && changed and 0x11 xor 0x10 == 0) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(1179066212, changed, -1, "org.elvefen.authv2.ui.OtpRateLimitedScreen.<anonymous>.<anonymous> (AuthV2OtpScreen.kt:772)")
      }
      Text(
        text = stringResource(R.string.auth_v2_otp_try_again_in, timer),
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
