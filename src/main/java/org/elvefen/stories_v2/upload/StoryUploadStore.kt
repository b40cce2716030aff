package org.elvefen.stories_v2.upload

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * In-memory store of current upload tiles, keyed by [StoryUploadState.clientToken].
 *
 * Concurrency: changes go through `_uploads.update {}` so concurrent writers don't lose updates.
 */
class StoryUploadStore {
  private val _uploads = MutableStateFlow<List<StoryUploadState>>(emptyList())
  val uploads: StateFlow<List<StoryUploadState>> = _uploads.asStateFlow()

  /** Insert or replace a single tile, preserving list order; new tiles are appended. */
  fun put(state: StoryUploadState) {
    // update may rerun this lambda when writes collide, so it must stay free of side effects.
    _uploads.update { current ->
      val i = current.indexOfFirst { it.clientToken == state.clientToken }
      // Replacing the tile in place keeps its position in the list. A new token goes at the end.
      if (i >= 0) current.toMutableList().also { it[i] = state } else current + state
    }
  }

  fun remove(clientToken: String) {
    // An unknown token yields an equal list, and StateFlow does not emit equal values.
    _uploads.update { current -> current.filterNot { it.clientToken == clientToken } }
  }
}
