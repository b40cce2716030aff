/*
 * Renders one character slot of an OTP field inside an AnimatedContentScope. When the current
 * Char? is present it shows it as 26 sp semibold text; when it is null it shows a 1 dp spacer. The
 * captured error flag and colour set only choose the text colour. Unlike the row-content classes
 * it has no skip check, so each call emits its content again.
 */
package org.elvefen.authv2.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.Unit
import kotlin.jvm.functions.Function4

internal class OtpCodeFieldCharContent(private val hasError: Boolean, private val colors: AuthV2Colors):  Function4<AnimatedContentScope, Char?, Composer, Int, Unit> {
  @Composable
  override fun invoke(scope: AnimatedContentScope, character: Char?, composer: Composer, changed: Int) {
    if (isTraceInProgress()) {
      traceEventStart(-1100303473, changed, -1, "org.elvefen.authv2.ui.OtpCodeField.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AuthV2OtpScreen.kt:602)")
    }
    // A null character means the slot is empty. Each branch sits in its own replaceable group with
    // a distinct key, so switching between text and spacer replaces the group rather than reusing
    // the other branch's slots.
    if (character != null) {
      composer.startReplaceableGroup(-1704545034)
      Text(
        text = character.toString(),
        color = if (hasError) colors.danger else colors.textPrimary,
        fontSize = 26.sp,
        fontWeight = FontWeight.SemiBold,
      )
      composer.endReplaceableGroup()
    } else {
      composer.startReplaceableGroup(-1704259338)
      Spacer(Modifier.size(1.dp))
      composer.endReplaceableGroup()
    }
    // The end event is emitted only under the same check as the start, which keeps the trace pair
    // balanced.
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
