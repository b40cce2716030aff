/*
 * Colour set for the auth settings screen: one colour per surface, text level and accent, plus
 * isDark. @Immutable lets Compose treat an equal instance as unchanged.
 */
package org.elvefen.authsettings

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
internal data class AuthSettingsColors(
    val page: Color,
    val card: Color,
    val dialog: Color,
    val primary: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val divider: Color,
    val chevron: Color,
    val passkey: Color,
    val passkeyTint: Color,
    val googleOutline: Color,
    val success: Color,
    val successTint: Color,
    val danger: Color,
    val skeleton: Color,
    val isDark: Boolean,
)
