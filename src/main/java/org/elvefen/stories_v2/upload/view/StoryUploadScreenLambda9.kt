/*
 * Turns one audience option, its state and its callbacks into a no-argument function that can be
 * stored and run later.
 */
package org.elvefen.stories_v2.upload.view

import org.elvefen.domain.stories.model.StoryAudienceScope

// Captures an audience option and its callbacks and forwards them when invoked.
internal class StoryUploadScreenLambda9(
    private val content: (AudienceOption, Boolean, () -> Unit) -> Unit,
    private val option: AudienceOption,
    private val selected: Boolean,
    private val onSelect: (StoryAudienceScope) -> Unit,
    private val enabled: Boolean,
    private val onAction: () -> Unit,
    private val onDismiss: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        // Both Boolean flags and both () -> Unit callbacks share types, so a swapped argument here
        // would compile unnoticed.
        storyUploadScreenLambda9(content, option, selected, onSelect, enabled, onAction, onDismiss)
    }
}
