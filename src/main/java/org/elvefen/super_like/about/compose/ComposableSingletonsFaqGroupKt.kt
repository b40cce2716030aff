/*
 * Builds one shared composable lambda that stacks every FAQ entry in a full-width column, with a
 * separator between neighbouring rows. Each question and answer is resolved from string resources
 * while composing. The object holds the wrapped lambda, and the content object draws or skips by
 * the change flags.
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

internal object `ComposableSingletons$FaqGroupKt` {
  @Suppress("UNCHECKED_CAST")
  internal var lambda_1: Function2<Composer, Int, Unit> =
      composableLambdaInstance(2033049397, false,
          FaqRowsContent
      ) as Function2<Composer, Int, Unit>
    private set
}

internal object FaqRowsContent : Function2<Composer, Int, Unit> {
  /**
   * With a $changed of 2 and a skipping composer, the column is skipped. Values such as 0 or 3
   * mask to something other than 2, so the column is composed again.
   */
  override fun invoke(`$composer`: Composer, `$changed`: Int) {
    // Only skip when nothing changed and the composer allows skipping
    if (`$changed` and 0b0011 != 0b0010 || !`$composer`.skipping) {
        if (isTraceInProgress()) {
            traceEventStart(
                2033049397, `$changed`, -1,
                "org.elvefen.super_like.about.compose.ComposableSingletons${'$'}FaqGroupKt.lambda-1.<anonymous> (FaqGroup.kt:39)"
            )
        }
        Column(modifier = Modifier.fillMaxWidth()) {
            FaqItems.forEachIndexed { index, item ->
                FaqRow(
                    question = stringResource(item.questionRes),
                    answer = stringResource(item.answerRes),
                )
                // Separators go only between rows. With three items, lastIndex is 2, so separators
                // follow indices 0 and 1. An empty list draws neither rows nor separators.
                if (index < FaqItems.lastIndex) AboutRowSeparator(0)
            }
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        // When nothing needs redrawing, the column composed earlier stays in place.
        `$composer`.skipToGroupEnd()
    }
  }
}
