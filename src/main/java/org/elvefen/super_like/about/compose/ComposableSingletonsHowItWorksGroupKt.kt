/*
 * Builds one shared composable lambda that lists the how-it-works steps in a full-width column,
 * with separators between rows. Each row gets a number, plus a title and body taken from string
 * resources. The field keeps a single wrapped instance, and the content object redraws or skips
 * according to the change flags.
 */
package org.elvefen.super_like.about.compose

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

internal object `ComposableSingletons$HowItWorksGroupKt` {
  @Suppress("UNCHECKED_CAST")
  internal var lambda_1: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1762226695, false,
          HowItWorksStepsContent
      ) as Function2<Composer, Int, Unit>
    private set
}

internal object HowItWorksStepsContent : Function2<Composer, Int, Unit> {
  /**
   * A $changed of 2 with a skipping composer skips the steps. Any other masked value, such as 3,
   * draws them.
   */
  override fun invoke(`$composer`: Composer, `$changed`: Int) {
    // Only skip when nothing changed and the composer allows skipping
    if (`$changed` and 0b0011 != 0b0010 || !`$composer`.skipping) {
        if (isTraceInProgress()) {
            traceEventStart(
                -1762226695, `$changed`, -1,
                "org.elvefen.super_like.about.compose.ComposableSingletons${'$'}HowItWorksGroupKt.lambda-1.<anonymous> (HowItWorksGroup.kt:30)"
            )
        }
        Column(modifier = Modifier.fillMaxWidth()) {
            Steps.forEachIndexed { index, step ->
                HowStepRow(
                    number = index + 1,
                    title = stringResource(step.titleRes),
                    body = stringResource(step.bodyRes),
                )
                if (index < Steps.lastIndex) AboutRowSeparator(40)
            }
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        // Leaves the previously composed column in place when nothing needs redrawing.
        `$composer`.skipToGroupEnd()
    }
  }
}
