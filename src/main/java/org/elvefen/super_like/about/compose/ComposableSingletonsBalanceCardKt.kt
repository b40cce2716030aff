/*
 * Supplies one shared composable lambda that lays out a replenish button's content inside a row: a
 * plus icon, a gap, then a bold label. The object keeps the wrapped lambda in a field. The content
 * object either draws the children or skips them, depending on the change flags and on whether the
 * composer is skipping.
 */
package org.elvefen.super_like.about.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.thoughtcrime.securesms.R

internal object `ComposableSingletons$BalanceCardKt` {
  /**
   * The value is built once, when the object is first used, so every caller shares this instance.
   * The cast narrows the wrapper to the three-argument function type that row content expects.
   */
  @Suppress("UNCHECKED_CAST")
  internal var lambda_1: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(369577736, false,
          ReplenishButtonContent
      ) as Function3<RowScope, Composer, Int, Unit>
    private set
}

internal object ReplenishButtonContent : Function3<RowScope, Composer, Int, Unit> {
  /**
   * Worked case: a $changed of 16 masks to 16, so with a skipping composer the row is skipped. A
   * value of 17 masks to 17, so the row is drawn again.
   */
  override fun invoke(
    it: RowScope,
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    // Only skip when nothing changed and the composer allows skipping
    if (`$changed` and 0b10001 != 0b10000 ||
        !`$composer`.skipping) {
        if (isTraceInProgress()) {
            traceEventStart(
                369577736, `$changed`, -1,
                "org.elvefen.super_like.about.compose.ComposableSingletons${'$'}BalanceCardKt.lambda-1.<anonymous> (BalanceCard.kt:115)"
            )
        }
        // A null description leaves the icon unannounced by accessibility services, because the
        // label beside it carries the meaning.
        Icon(
            painter = painterResource(R.drawable.ic_plus_20),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = stringResource(R.string.SuperLike_replenish),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = interFont,
        )
        // Closes the trace section opened above under the same check, so every start is paired
        // with an end.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        `$composer`.skipToGroupEnd()
    }
  }
}
