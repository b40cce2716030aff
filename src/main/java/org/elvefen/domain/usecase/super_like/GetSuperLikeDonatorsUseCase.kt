/*
 * Fetches super like donators from the repository. postId defaults to null when omitted, and that
 * null is passed on as given.
 */
package org.elvefen.domain.usecase.super_like

import org.elvefen.domain.repository.SuperLikeRepository
import org.elvefen.request.models.SuperLikeDonatorListResponse

class GetSuperLikeDonatorsUseCase(private val repository: SuperLikeRepository) {
  suspend operator fun invoke(postId: Long? = null): SuperLikeDonatorListResponse {
    return repository.getDonators(postId = postId)
  }
}
