package org.elvefen.user_level.state

import androidx.compose.runtime.Immutable
import org.elvefen.domain.model.LevelPerk
import org.elvefen.domain.model.LevelProgress
import org.elvefen.domain.model.LevelTier
import org.elvefen.domain.model.UserLevel
import org.elvefen.user_level.catalog.LevelColors

/** Presentation-ready state derived from [UserLevel]. */
@Immutable
data class UserLevelUiState(val model: UserLevel) {

    private val prog: LevelProgress = model.progress

    val level: Int = prog.level
    /**
     * Falls back to the catalog size when progress gives no positive max. An empty catalog still
     * yields 1, so isMax is true from level 1.
     */
    val maxLevel: Int = prog.maxLevels.takeIf { it > 0 } ?: model.catalog.size.coerceAtLeast(1)
    val isMax: Boolean = level >= maxLevel

    /**
     * A level missing from the catalog leaves name and icon empty and the colors neutral.
     */
    private val currentTier: LevelTier? = model.catalog.firstOrNull { it.level == level }
    private val nextTier: LevelTier? =
        if (isMax) null else model.catalog.firstOrNull { it.level == level + 1 }

    val name: String = currentTier?.name ?: ""
    val iconUrl: String = currentTier?.iconUrl ?: ""
    val colors: LevelColors = currentTier.toColors()

    val xp: Int = prog.xp
    val sent: Int = prog.sent
    val received: Int = prog.received
    val sentXp: Int = prog.sentXp
    val streakDays: Int = prog.streakDays
    val premiumActive: Boolean = model.premiumActive

    // ── Progress toward the next level (1f when there is no next level) ──
    val currentLevelXp: Int = currentTier?.minXp ?: 0
    val nextLevelXp: Int? = nextTier?.minXp
    /**
     * Clamped so XP already past the next threshold reads 0, never negative.
     */
    val xpToNext: Int? = nextLevelXp?.let { (it - xp).coerceAtLeast(0) }
    /**
     * Example: tier at 100 XP, next at 300, xp 200 gives 0.5. A non-positive span or no next tier
     * gives 1f.
     */
    val progress: Float = nextLevelXp?.let { next ->
        val span = (next - currentLevelXp).takeIf { it > 0 } ?: return@let 1f
        ((xp - currentLevelXp).toFloat() / span).coerceIn(0f, 1f)
    } ?: 1f

    /** XP multiplier: the rules' Premium multiplier when Premium is active, otherwise 1. */
    val xpMultiplier: Int =
        if (premiumActive) model.rules.premiumMultiplier else 1

    /** True when the Super-Like XP is larger than the number of sent Super-Likes. */
    val sentExceedsCount: Boolean = sentXp > sent

    // ── Next-level unlock perks ──
    val unlockLevel: Int? = model.unlock?.level
    val unlockPerks: List<LevelPerk> = model.unlock?.perks ?: emptyList()

    /** Streak ladder target (days), 7 when not provided. */
    val streakTarget: Int = prog.streakTarget.takeIf { it > 0 } ?: 7

    /** The full level ladder from the catalog. */
    val levels: List<LevelTier> = model.catalog
}

/** Tier colors, with a neutral fallback when the tier is unknown. */
internal fun LevelTier?.toColors(): LevelColors = this
    ?.let { LevelColors(it.colorLight, it.colorDeep) }
    ?: LevelColors(0xFFE2E6EC, 0xFFA6B0BE)
