package org.elvefen.domain.model

/** Правила начисления XP за суперлайки: базовый XP, множитель для premium. */
data class LevelXpRules(
    val xpPerSuperlike: Int,
    val premiumMultiplier: Int,
)
