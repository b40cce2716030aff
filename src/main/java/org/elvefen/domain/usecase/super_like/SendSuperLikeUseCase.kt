/*
 * Sends a super like by passing the request to the repository and returning its response. Nothing
 * here catches exceptions, so repository failures reach the caller.
 */
package org.elvefen.domain.usecase.super_like

import org.elvefen.domain.repository.SuperLikeRepository
import org.elvefen.request.models.SuperLikeSendRequest
import org.elvefen.request.models.SuperLikeSendResponse

class SendSuperLikeUseCase(private val repository: SuperLikeRepository) {
  suspend operator fun invoke(
    requestData: SuperLikeSendRequest
  ): SuperLikeSendResponse {
    return repository.sendSuperLike(requestData = requestData)
  }
}
