package org.elvefen.stories_v2.viewmodel

import org.elvefen.domain.stories.model.StoryAudienceScope

data class StoryComposerForm(
    val ttlHours: Int = 24,
    val scope: StoryAudienceScope = StoryAudienceScope.CONTACTS,
    val caption: String = "",
    /** Selected user ids. */
    val selectedUserIds: List<String> = emptyList(),
    /** Excluded user ids. */
    val excludeUserIds: List<String> = emptyList(),
    val listId: String? = null,
    /** Human-readable label for [listId]. */
    val listName: String? = null,
    /** Whether viewers may reply to this story. */
    val allowReplies: Boolean = true,
    /** Whether viewers may save copies. */
    val allowDownload: Boolean = false,
) {
    val captionLength: Int get() = caption.length
    /**
     * Strictly greater than, so a caption of exactly CAPTION_MAX characters is accepted. Length
     * counts UTF-16 chars, so some emoji count as two.
     */
    val isCaptionOverLimit: Boolean get() = caption.length > CAPTION_MAX

    companion object { const val CAPTION_MAX = 200 }
}
