package org.elvefen.domain.stories.model

/**
 * The viewer's push setting for a story author: no [control] means the default (no mute, no
 * favourite); otherwise [enabled] tells whether that control is on.
 */
data class PushNotifyState(
    val control: StoryPushControl? = null,
    val enabled: Boolean = false,
) {
    /** Whether the author offers a push control to the viewer at all. */
    val available: Boolean get() = control != null
}
