package org.elvefen.stories_v2.state

/**
 * Single immutable snapshot of the UI-level state in the stories v2 viewer.
 */
data class StoriesViewerUiState(
  val position: Int = 0,
  val currentAuthorId: String? = null,
  val overlay: OverlayState = OverlayState.NONE,
  val closing: Boolean = false,
  val contentReady: Boolean = false
)
