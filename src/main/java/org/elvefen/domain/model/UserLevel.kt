/*
 * Groups level progress, tier catalog, optional unlock, XP rules and premium status.
 */
package org.elvefen.domain.model

data class UserLevel(
    val progress: LevelProgress,
    val catalog: List<LevelTier>,
    val unlock: LevelUnlock?,
    val rules: LevelXpRules,
    val premiumActive: Boolean,
)
