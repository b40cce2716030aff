package org.elvefen.utils

import org.elvefen.domain.model.LevelTier

/**
 * The deep colour of each level tier, as the level catalogue last sent by the server gives them
 * (GET /api/v1/levels/me or /levels/user/{id}); the catalogue is the only source of tier colours.
 */
object LevelTierColors {
    /** The neutral tier colour used while a level's tier is unknown (also the level mapper's fallback). */
    private const val UNKNOWN_TIER_DEEP = 0xFFA6B0BE

    @Volatile
    private var tiers: List<LevelTier> = emptyList()

    /** Keeps the tiers of a freshly loaded level catalogue. */
    fun update(catalog: List<LevelTier>) {
        if (catalog.isNotEmpty()) tiers = catalog.sortedBy { it.level }
    }

    /** The ARGB colour of the highest tier at or below [level]. */
    fun deep(level: Int): Int =
        (tiers.lastOrNull { it.level <= level }?.colorDeep ?: UNKNOWN_TIER_DEEP).toInt()
}

/** The tier colour (packed ARGB) of [level], for level badges. */
fun levelTierColor(level: Int): Int = LevelTierColors.deep(level)
