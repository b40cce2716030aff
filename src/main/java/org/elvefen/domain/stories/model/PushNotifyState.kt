package org.elvefen.domain.stories.model

/**
 * The viewer's push setting for an author's stories: [control] is the kind of switch the author
 * offers (none for one's own stories), [enabled] its value.
 */
data class PushNotifyState(
    val control: StoryPushControl? = null,
    val enabled: Boolean = false,
) {
    val available: Boolean get() = control != null
}
