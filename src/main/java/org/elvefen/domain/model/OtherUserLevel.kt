package org.elvefen.domain.model

/**
 * Another user's level ([viewed], read-only) plus the current user's own
 * level ([me]). [unlock] may be null.
 * Reuses the same [LevelProgress]/[LevelTier]/[LevelUnlock] vocabulary.
 */
data class OtherUserLevel(
    val viewed: LevelProgress,
    val me: LevelProgress,
    val catalog: List<LevelTier>,
    val unlock: LevelUnlock?,
    val rules: LevelXpRules,
    /**
     * Whether the viewer currently holds an active Premium subscription.
     */
    val premiumActive: Boolean
)
