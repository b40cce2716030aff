/*
 * Pairs a post with the loading state of a super-like packages response and a sending flag.
 */
package org.elvefen.super_like.sheet.compose

import org.elvefen.domain.model.Post
import org.elvefen.request.models.SuperLikeGetPackagesResponse
import org.elvefen.super_like.state.LoadingUiState

data class CarouselUiState(
    val post: Post,
    val ui: LoadingUiState<SuperLikeGetPackagesResponse>,
    val sending: Boolean,
)
