package org.elvefen.super_like.about.compose

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

internal object `ComposableSingletons$FaqGroupKt` {
  /**
   * One shared lambda instance. Its key equals the key its body traces with.
   */
  @Suppress("UNCHECKED_CAST")
  internal var lambda_1: Function2<Composer, Int, Unit> =
      composableLambdaInstance(2033049397, false,
          `ComposableSingletons$FaqGroupKt$1`
      ) as Function2<Composer, Int, Unit>
    private set
}
