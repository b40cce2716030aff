package org.elvefen.domain.model

/** Разблокировки уровня: список перков. */
data class LevelUnlock(
    val level: Int,
    val perks: List<LevelPerk>,
)
