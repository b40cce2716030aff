/*
 * Builds the error line shown when the OTP entry error block becomes visible: a 15 dp icon tinted
 * with the danger colour beside a message in the same colour. hasInvalidCode picks the message.
 * True gives the invalid-code string, and false gives the service-unavailable string, so every
 * case other than an invalid code shows the service-unavailable text.
 */
package org.elvefen.authv2.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.Unit
import kotlin.jvm.functions.Function3

import org.thoughtcrime.securesms.R

internal class OtpEntryErrorContent(private val colors: AuthV2Colors, private val hasInvalidCode: Boolean):  Function3<AnimatedVisibilityScope, Composer, Int, Unit> {
  @Composable
  override fun invoke(scope: AnimatedVisibilityScope, composer: Composer, changed: Int) {
    if (isTraceInProgress()) {
      traceEventStart(351679510, changed, -1, "org.elvefen.authv2.ui.OtpEntryScreen.<anonymous>.<anonymous> (AuthV2OtpScreen.kt:205)")
    }
    // 14 dp of top padding separates the line from the content above. 7 dp of spacing keeps the
    // icon and text apart, and both are centred vertically.
    Row(modifier = Modifier.padding(top = 14.dp), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
      // The icon has a null content description, so accessibility services announce only the
      // message text.
      Icon(painterResource(R.drawable.ic_error_outline_14), contentDescription = null, tint = colors.danger, modifier = Modifier.size(15.dp))
      Text(
        text = stringResource(if (hasInvalidCode) R.string.auth_v2_otp_invalid else R.string.auth_v2_otp_service_unavailable),
        color = colors.danger,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
      )
    }
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
