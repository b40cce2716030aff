/*
 * Turns a per-viewer content-type function into an index lookup over the given list.
 */
package org.elvefen.stories_v2.viewer

import org.elvefen.domain.stories.model.StoryViewer

class ViewersContentType(
    private val contentType: (StoryViewer) -> Any?,
    private val items: List<StoryViewer>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
