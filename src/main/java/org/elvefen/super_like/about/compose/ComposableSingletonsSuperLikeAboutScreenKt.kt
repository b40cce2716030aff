package org.elvefen.super_like.about.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

public object `ComposableSingletons$SuperLikeAboutScreenKt` {
  /**
   * Both item bodies live here, so each lazy item gets the same lambda instance across
   * recompositions.
   */
  @Suppress("UNCHECKED_CAST")
  internal var lambda_1: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-1083472053, false,
          `ComposableSingletons$SuperLikeAboutScreenKt$1`
      ) as Function3<LazyItemScope, Composer, Int, Unit>
    private set

  /**
   * This key matches the traceEventStart key in lambda_2's body, just as lambda_1's matches its
   * own.
   */
  @Suppress("UNCHECKED_CAST")
  internal var lambda_2: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(117669290, false,
          `ComposableSingletons$SuperLikeAboutScreenKt$2`
      ) as Function3<LazyItemScope, Composer, Int, Unit>
    private set
}
