package org.elvefen.super_like.about.compose

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

internal object `ComposableSingletons$HowItWorksGroupKt` {
  /**
   * One shared lambda instance. Its key matches the traceEventStart key in its body.
   */
  @Suppress("UNCHECKED_CAST")
  internal var lambda_1: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1762226695, false,
          `ComposableSingletons$HowItWorksGroupKt$1`
      ) as Function2<Composer, Int, Unit>
    private set
}
