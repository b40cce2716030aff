package org.elvefen.super_like.about.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

internal object `ComposableSingletons$BalanceCardKt` {
  /**
   * Held in a singleton so every composition reuses one lambda instance. Its key matches the
   * traceEventStart key.
   */
  @Suppress("UNCHECKED_CAST")
  internal var lambda_1: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(369577736, false,
          `ComposableSingletons$BalanceCardKt$1`
      ) as Function3<RowScope, Composer, Int, Unit>
    private set
}
