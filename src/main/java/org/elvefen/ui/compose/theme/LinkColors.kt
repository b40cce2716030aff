package org.elvefen.ui.compose.theme

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Palette extensions the Material3 [androidx.compose.material3.ColorScheme] has no slot for:
 * the surface-nesting layers, text shades, accent/separator variants, theme-specific
 * chrome, semantics. Read via `LinkTheme.colors`.
 */
@Immutable
data class LinkColors(
    // ── Canvas & layered surfaces ──────────────────────────────────────────
    /** Window background. */
    val page: Color,
    /** List-card background, top of the row gradient. */
    val card: Color,
    /** List-card background, bottom of the row gradient. */
    val rowBackground: Color,
    /** Bottom sheets. */
    val sheet: Color,
    /** Brightest layer: cards inside sheets, active input wells. */
    val elevated: Color,

    // ── Inset surface-nesting ladder ───────────────────────────────────────
    val surface1: Color,
    val surface2: Color,
    val surface3: Color,
    val surface4: Color,
    val surface5: Color,

    // ── Text ───────────────────────────────────────────────────────────────
    /** Primary text. */
    val textPrimary: Color,
    /** Secondary text / meta. */
    val textSecondary: Color,
    /** Hint / muted text. */
    val textHint: Color,

    // ── Accent ──────────────────────────────────────────────────────────────
    /** Accent tinted for fills/icon wells. */
    val accentTint: Color,

    // ── On-accent & separators ──────────────────────────────────────────────
    /** Content on an accent-colored button. */
    val onAccent: Color,
    /** Thin hairline divider between rows/sections. */
    val separator: Color,

    // ── Accessory / theme-specific chrome ──────────────────────────────────
    /** Fill for a small circular action button drawn on/over surface chrome. */
    val iconButtonBackground: Color,
    /** Modal scrim over content. */
    val scrim: Color,

    // ── Semantics ───────────────────────────────────────────────────────────
    val warning: Color,
    val danger: Color,
    /** Dark surface for over-media chrome (viewers/player/scrims). */
    val surface2Dark: Color,
    /** Text/icons on [surface2Dark]. */
    val textOnDarkChrome: Color,

    /** True when this palette is the dark variant. */
    val isDark: Boolean,
)

/**
 * Carries the extended [LinkColors] palette. Without a provider the default
 * is returned, in which every color is `Color.Unspecified`.
 */
internal val LocalLinkColors =
    staticCompositionLocalOf<LinkColors> {
        // With no provider, every slot is Color.Unspecified and isDark is false, so reads get no
        // real colors instead of an exception. Because this local is static, providing a new
        // palette recomposes the whole provided subtree, not just the readers.
        LinkColors(
            page = Color.Unspecified,
            card = Color.Unspecified,
            rowBackground = Color.Unspecified,
            sheet = Color.Unspecified,
            elevated = Color.Unspecified,
            surface1 = Color.Unspecified,
            surface2 = Color.Unspecified,
            surface3 = Color.Unspecified,
            surface4 = Color.Unspecified,
            surface5 = Color.Unspecified,
            textPrimary = Color.Unspecified,
            textSecondary = Color.Unspecified,
            textHint = Color.Unspecified,
            accentTint = Color.Unspecified,
            onAccent = Color.Unspecified,
            separator = Color.Unspecified,
            iconButtonBackground = Color.Unspecified,
            scrim = Color.Unspecified,
            warning = Color.Unspecified,
            danger = Color.Unspecified,
            surface2Dark = Color.Unspecified,
            textOnDarkChrome = Color.Unspecified,
            isDark = false,
        )
    }
