package org.elvefen.stories_v2.viewer

import org.elvefen.domain.stories.model.StoryViewer

// Maps a list index to the key of the viewer at that index.
class ViewersItemKey(
    private val key: (StoryViewer) -> Any,
    private val items: List<StoryViewer>,
) : (Int) -> Any {
    /**
     * The index must lie within items, otherwise the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
