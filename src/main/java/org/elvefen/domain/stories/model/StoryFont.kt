/*
 * Fixed set of five font styles; ordinals follow declaration order.
 */
package org.elvefen.domain.stories.model

enum class StoryFont {
    REGULAR,
    BOLD,
    SERIF,
    SCRIPT,
    CONDENSED,
}
