/*
 * Two ring types; REGULAR has ordinal 0 and CLOSE_FRIENDS has ordinal 1.
 */
package org.elvefen.domain.stories.model

enum class StoryRingType {
    REGULAR,
    CLOSE_FRIENDS,
}
