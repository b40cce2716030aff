/*
 * Describes a story before posting: its kind, optional media, caption or text content, audience,
 * lifetime in hours and settings.
 */
package org.elvefen.domain.stories.model

data class StoryDraft(
    val clientToken: String,
    val kind: StoryKind,
    val mediaUri: String? = null,
    val caption: String? = null,
    val textPayload: StoryTextPayload? = null,
    val audience: StoryAudience,
    val ttlHours: Int = DEFAULT_TTL_HOURS,
    val settings: StorySettings = StorySettings(),
) {
    companion object {
        /**
         * Used as ttlHours whenever the caller omits it.
         */
        const val DEFAULT_TTL_HOURS: Int = 24
    }
}
