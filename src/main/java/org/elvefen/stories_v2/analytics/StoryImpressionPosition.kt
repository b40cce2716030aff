/*
 * Holds the coordinates last reported by layout for the pre-draw visibility check.
 */
package org.elvefen.stories_v2.analytics

import androidx.compose.ui.layout.LayoutCoordinates

internal class StoryImpressionPosition {
    var coordinates: LayoutCoordinates? = null
}
