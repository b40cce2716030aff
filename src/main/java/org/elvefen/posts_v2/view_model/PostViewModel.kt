/*
 * Configures the shared content feed view model for ContentType.POST, passing the constant 3
 * together with saved state and dependencies.
 */
package org.elvefen.posts_v2.view_model

import androidx.lifecycle.SavedStateHandle
import org.elvefen.content_base.view_model.ContentFeedDeps
import org.elvefen.content_base.view_model.ContentFeedViewModel
import org.elvefen.domain.model.ContentType

class PostViewModel(
    savedStateHandle: SavedStateHandle,
    deps: ContentFeedDeps
) : ContentFeedViewModel(savedStateHandle, ContentType.POST, 3, deps)
