package org.elvefen.stories_v2.transition

import android.graphics.Rect
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Shared state for the ring-to-viewer transition.
 *
 * - [hiddenRingAuthorId]: the author whose ring avatar is currently hidden.
 * - [currentRingRect]: the current rect of the ring avatar, if known.
 * - [viewerActive]: whether the story viewer is active.
 */
object StoryTransitionBus {
    private val _hiddenRingAuthorId = MutableStateFlow<String?>(null)
    val hiddenRingAuthorId: StateFlow<String?> = _hiddenRingAuthorId

    private val _currentRingRect = MutableStateFlow<Rect?>(null)
    val currentRingRect: StateFlow<Rect?> = _currentRingRect

    private val _viewerActive = MutableStateFlow(false)
    val viewerActive: StateFlow<Boolean> = _viewerActive

    /**
     * Null means no ring avatar is hidden.
     */
    fun setHidden(authorId: String?) {
        _hiddenRingAuthorId.value = authorId
    }

    fun setViewerActive(active: Boolean) {
        _viewerActive.value = active
    }

    /**
     * StateFlow compares by equals, so setting a Rect with the same coordinates emits nothing, and
     * editing a stored Rect in place notifies no collector.
     */
    fun setCurrentRingRect(rect: Rect?) {
        _currentRingRect.value = rect
    }
}
