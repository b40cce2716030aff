/*
 * Fixed dark-palette colours shared by the story upload views and theme. Each value is ARGB, so
 * tokens whose top byte is below FF, such as the secondary text, outline, segment and scrim
 * colours, draw translucent over what lies beneath.
 */
package org.elvefen.stories_v2.upload.view

import androidx.compose.ui.graphics.Color

internal object StoryComposeTokens {
    val brand = Color(0xFF1E7DFF)
    val brandPressed = Color(0xFF1A6FE0)
    val surface = Color(0xFF121212)
    val sheet = Color(0xFF1C1C1E)
    val elev = Color(0xFF1E1E1E)
    val elev2 = Color(0xFF242424)
    val textPrimary = Color(0xFFFFFFFF)
    val textSecondary = Color(0xB3FFFFFF)
    val textTertiary = Color(0x80FFFFFF)
    val outline = Color(0x29FFFFFF)
    val segmentTrack = Color(0x14FFFFFF)
    val segmentOn = Color(0x29FFFFFF)
    val scrim = Color(0x8C000000)
    val red = Color(0xFFFF5247)
    val amber = Color(0xFFFFB02E)
}
