package org.elvefen.domain.model

/** Метаданные уровня (минимальный XP, имя, иконка, цвета). */
data class LevelTier(
    val level: Int,
    val minXp: Int,
    val name: String,
    val iconUrl: String,
    val colorLight: Long,
    val colorDeep: Long,
)
