package org.elvefen.super_like.about.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Lazy list item body that only shows FaqGroup. The item scope is not used.
 */
internal object `ComposableSingletons$SuperLikeAboutScreenKt$2` : Function3<LazyItemScope, Composer,
    Int, Unit> {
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
        // FaqGroup takes no arguments. When this body is skipped, its earlier output stays
        // unchanged.
        FaqGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        `$composer`.skipToGroupEnd()
    }
  }
}
