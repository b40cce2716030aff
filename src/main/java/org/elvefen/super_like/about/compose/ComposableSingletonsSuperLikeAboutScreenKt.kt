/*
 * Holds two shared composable lambdas that serve as lazy list items. One emits the how-it-works
 * group and the other emits the FAQ group. Each field wraps its content object once, using a fixed
 * key that the content object also passes to traceEventStart. Each content object then either
 * emits its group or skips, based on the change flags and the composer.
 */
package org.elvefen.super_like.about.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

public object `ComposableSingletons$SuperLikeAboutScreenKt` {
  /**
   * The field can be read within the module but reassigned only here. The cast gives it the
   * item-content function type, with the lazy item scope as its first argument.
   */
  @Suppress("UNCHECKED_CAST")
  internal var lambda_1: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-1083472053, false,
          HowItWorksGroupItem
      ) as Function3<LazyItemScope, Composer, Int, Unit>
    private set

  @Suppress("UNCHECKED_CAST")
  internal var lambda_2: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(117669290, false,
          FaqGroupItem
      ) as Function3<LazyItemScope, Composer, Int, Unit>
    private set
}

internal object HowItWorksGroupItem : Function3<LazyItemScope, Composer, Int, Unit> {
  /**
   * Worked case: a $changed of 16 with a skipping composer skips the group. A value of 17 masks to
   * 17 and composes it again.
   */
  override fun invoke(
    itemScope: LazyItemScope,
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    // Only skip when nothing changed and the composer allows skipping
    if (`$changed` and 0b10001 != 0b10000 ||
        !`$composer`.skipping) {
        if (isTraceInProgress()) {
            traceEventStart(
                -1083472053, `$changed`, -1,
                "org.elvefen.super_like.about.compose.ComposableSingletons${'$'}SuperLikeAboutScreenKt.lambda-1.<anonymous> (SuperLikeAboutScreen.kt:123)"
            )
        }
        HowItWorksGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        `$composer`.skipToGroupEnd()
    }
  }
}

internal object FaqGroupItem : Function3<LazyItemScope, Composer, Int, Unit> {
  /**
   * Uses the same skip rule as the sibling above, applied to the FAQ group.
   */
  override fun invoke(
    itemScope: LazyItemScope,
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    // Only skip when nothing changed and the composer allows skipping
    if (`$changed` and 0b10001 != 0b10000 ||
        !`$composer`.skipping) {
        if (isTraceInProgress()) {
            traceEventStart(
                117669290, `$changed`, -1,
                "org.elvefen.super_like.about.compose.ComposableSingletons${'$'}SuperLikeAboutScreenKt.lambda-2.<anonymous> (SuperLikeAboutScreen.kt:124)"
            )
        }
        FaqGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        // Skipping keeps the FAQ group that was already composed for this item.
        `$composer`.skipToGroupEnd()
    }
  }
}
