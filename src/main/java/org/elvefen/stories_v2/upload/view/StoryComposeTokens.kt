package org.elvefen.stories_v2.upload.view

import androidx.compose.ui.graphics.Color

internal object StoryComposeTokens {
    val Brand = Color(0xFF1E7DFF)
    val BrandPressed = Color(0xFF1A6FE0)
    val Surface = Color(0xFF121212)
    val Sheet = Color(0xFF1C1C1E)
    val Elev = Color(0xFF1E1E1E)
    val Elev2 = Color(0xFF242424)
    val TextPrimary = Color(0xFFFFFFFF)
    /**
     * The top byte is alpha, so these whites and the scrim are translucent over what lies beneath.
     */
    val TextSecondary = Color(0xB3FFFFFF)
    val TextTertiary = Color(0x80FFFFFF)
    val Outline = Color(0x29FFFFFF)
    val SegmentTrack = Color(0x14FFFFFF)
    val SegmentOn = Color(0x29FFFFFF)
    val Scrim = Color(0x8C000000)
    val Red = Color(0xFFFF5247)
    val Amber = Color(0xFFFFB02E)
}
