package org.elvefen.ui.compose

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

/**
 * Keeps a bottom sheet's drag gestures from fighting with its content scrolling:
 * the sheet is only draggable while the content is at its top (when it's scrollable at all).
 */
@Composable
fun BottomSheetScrollGate(scrollState: ScrollState, contentScrollable: Boolean, onDraggableChanged: (Boolean) -> Unit) {
  // derivedStateOf makes readers recompose only when the content crosses the top, not on every
  // scrolled pixel.
  val atTop by remember { derivedStateOf { scrollState.value == 0 } }
  // Runs on entry and whenever either key changes. Content that can't scroll leaves the sheet
  // always draggable.
  LaunchedEffect(atTop, contentScrollable) { onDraggableChanged(!contentScrollable || atTop) }
}

/** LazyList variant of [BottomSheetScrollGate]. */
@Composable
fun BottomSheetScrollGate(listState: LazyListState, contentScrollable: Boolean, onDraggableChanged: (Boolean) -> Unit) {
  val atTop by remember {
    // Both checks are needed: index 0 with offset 40 means the first item is partly scrolled away.
    derivedStateOf { listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0 }
  }
  LaunchedEffect(atTop, contentScrollable) { onDraggableChanged(!contentScrollable || atTop) }
}
