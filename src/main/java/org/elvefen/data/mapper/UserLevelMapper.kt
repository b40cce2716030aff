/*
 * Converts level responses from the wire into domain level models and fills in defaults wherever a
 * value is missing or not positive. Both public mappers build progress records with
 * `toLevelProgress`, turn each catalog entry into a tier whose colors are parsed by `toArgb`, and
 * keep the next unlock only when its level is above zero. The two mappers differ in their XP
 * rules. Self-level responses read the rules from the wire field by field, while other-user
 * responses always use `DEFAULT_RULES`.
 */
package org.elvefen.data.mapper

import clientapi.levels.v1.Capability
import clientapi.levels.v1.GetMyLevel
import clientapi.levels.v1.GetUserLevel
import clientapi.levels.v1.LevelInfo
import clientapi.levels.v1.NextUnlock
import clientapi.levels.v1.XpRules
import org.elvefen.domain.model.LevelPerk
import org.elvefen.domain.model.LevelProgress
import org.elvefen.domain.model.LevelTier
import org.elvefen.domain.model.LevelUnlock
import org.elvefen.domain.model.LevelXpRules
import org.elvefen.domain.model.OtherUserLevel
import org.elvefen.domain.model.UserLevel

// Mappers from the wire types to domain models.

private const val FALLBACK_BADGE = 0xFF8E8E93
private const val FALLBACK_DEEP = 0xFFA6B0BE
private const val FALLBACK_LIGHT = 0xFFE2E6EC

/**
 * Serves two roles: it is the whole rule set for other-user levels, and it supplies the per-field
 * fallback in `toRules`.
 */
private val DEFAULT_RULES = LevelXpRules(xpPerSuperlike = 1, premiumMultiplier = 2)

/**
 * Maps a `GetMyLevel` response into the self-level domain.
 */
fun GetMyLevel.Response.toUserLevel(premiumActive: Boolean): UserLevel {
  val progress = (user).toLevelProgress(catalogSize = levels.size)
  val tiers = levels.map { it.toTier() }
  // An unlock at level 0 or below becomes null, so the domain sees no upcoming unlock.
  val unlock = next_unlock?.takeIf { it.level > 0 }?.toUnlock()
  val rules = xp_rules.toRules()
  return UserLevel(
    progress = progress,
    catalog = tiers,
    unlock = unlock,
    rules = rules,
    premiumActive = premiumActive
  )
}

/** Maps a `GetUserLevel` response (another user's public level) into the domain. */
fun GetUserLevel.Response.toOtherUserLevel(premiumActive: Boolean): OtherUserLevel {
  val lvl = user.toLevelProgress(catalogSize = levels.size)
  // The viewer's own progress is mapped with the same catalog size, so the two records can be
  // compared on the same scale.
  val mine = (me).toLevelProgress(catalogSize = levels.size)
  val tiers = levels.map { it.toTier() }
  val unlock = next_unlock?.takeIf { it.level > 0 }?.toUnlock()
  // This response's rules are never read; viewed levels always get 1 XP per superlike and a
  // multiplier of 2.
  val rules = DEFAULT_RULES
  return OtherUserLevel(
    viewed = lvl,
    me = mine,
    catalog = tiers,
    unlock = unlock,
    rules = rules,
    premiumActive = premiumActive
  )
}

/**
 * A null receiver is allowed. Every counter becomes 0, and maxLevels falls back to catalogSize.
 * For example, a null user with 10 catalog entries maps to level 0 with maxLevels 10.
 */
private fun clientapi.levels.v1.UserLevel?.toLevelProgress(
  catalogSize: Int
): LevelProgress {
  val wire = this
  return LevelProgress(
    level = wire?.level ?: 0,
    xp = wire?.xp ?: 0,
    sent = wire?.sent ?: 0,
    received = wire?.received ?: 0,
    sentXp = wire?.sent_xp ?: 0,
    streakDays = wire?.streak_days ?: 0,
    // Prefer the server's max_levels; fall back to the catalog size when it is missing or not positive.
    maxLevels = wire?.max_levels?.takeIf { it > 0 } ?: catalogSize,
    streakTarget = wire?.streak_target ?: 0
  )
}

private fun LevelInfo.toTier(): LevelTier =
  LevelTier(
    level = level,
    minXp = min_xp,
    name = name,
    iconUrl = icon_url,
    colorLight = color?.light.toArgb(fallback = FALLBACK_LIGHT),
    colorDeep = color?.deep.toArgb(fallback = FALLBACK_DEEP)
  )

private fun NextUnlock.toUnlock(): LevelUnlock =
  LevelUnlock(
    level = level,
    perks = capabilities.map { it.toPerk() }
  )

private fun Capability.toPerk(): LevelPerk =
  LevelPerk(
    key = key,
    minLevel = min_level,
    isCreator = is_creator,
    title = title,
    description = description,
    iconUrl = icon_url,
    iconBg = icon_bg.toArgb(fallback = FALLBACK_BADGE)
  )

/**
 * Each field falls back on its own. For example, xp_per_superlike 3 with premium_multiplier 0
 * gives rules (3, 2).
 */
private fun XpRules?.toRules(): LevelXpRules {
  val wire = this
  return LevelXpRules(
    xpPerSuperlike = wire?.xp_per_superlike?.takeIf { it > 0 } ?: DEFAULT_RULES.xpPerSuperlike,
    premiumMultiplier = wire?.premium_multiplier?.takeIf { it > 0 } ?: DEFAULT_RULES.premiumMultiplier
  )
}

/**
 * Parses a `#RRGGBB` / `#AARRGGBB` hex string to an ARGB Long; six-digit values get full alpha.
 * Returns [fallback] when the value is missing or can't be parsed.
 */
private fun String?.toArgb(fallback: Long): Long {
  if (this == null) return fallback
  val trimmed = trim().removePrefix("#")
  return when (trimmed.length) {
    // Six digits get an alpha byte ORed in, so "#1A2B3C" becomes 0xFF1A2B3C. Non-hex text makes
    // toLongOrNull return null, which yields the fallback.
    6 -> trimmed.toLongOrNull(16)?.or(0xFF00_0000) ?: fallback
    // Eight digits are used as-is, alpha included. Any other length, such as "#FFF", returns the
    // fallback.
    8 -> trimmed.toLongOrNull(16) ?: fallback
    else -> fallback
  }
}
