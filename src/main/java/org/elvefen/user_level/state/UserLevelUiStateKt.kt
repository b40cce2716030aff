@file:JvmName("UserLevelUiStateKt")

package org.elvefen.user_level.state

import org.elvefen.domain.model.LevelTier
import org.elvefen.user_level.catalog.LevelColors

/** Tier colors, with a neutral fallback when the tier is unknown. */
internal fun LevelTier?.toColors(): LevelColors = this
    ?.let { LevelColors(it.colorLight, it.colorDeep) }
    ?: LevelColors(0xFFE2E6EC, 0xFFA6B0BE)
