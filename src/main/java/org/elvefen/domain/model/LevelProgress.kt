/*
 * Immutable snapshot of level, XP, sent and received counts and streak values; equality compares
 * all eight.
 */
package org.elvefen.domain.model

data class LevelProgress(
    val level:        Int,
    val xp:           Int,
    val sent:         Int,
    val received:     Int,
    val sentXp:           Int,
    val streakDays:       Int,
    val maxLevels:    Int,
    val streakTarget: Int,
)
