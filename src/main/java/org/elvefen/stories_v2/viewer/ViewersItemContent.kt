package org.elvefen.stories_v2.viewer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.elvefen.domain.stories.model.StoryViewer

// Item content of the viewers list: one row per viewer that reports clicks on it.
fun viewersItemContent(
    items: List<StoryViewer>,
    onViewerClick: (StoryViewer) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val viewer = items[index]
    ViewerRow(viewer, remember(onViewerClick, viewer) { { onViewerClick(viewer) } })
}
