/*
 * Passes a super like conversion request to the repository and returns its response. Nothing here
 * catches exceptions, so any repository failure reaches the caller.
 */
package org.elvefen.domain.usecase.super_like

import org.elvefen.domain.repository.SuperLikeRepository
import org.elvefen.request.models.SuperLikeConvertRequest
import org.elvefen.request.models.SuperLikeConvertResponse

class ConvertSuperLikeUseCase(private val repository: SuperLikeRepository) {
  suspend operator fun invoke(
    requestData: SuperLikeConvertRequest
  ): SuperLikeConvertResponse {
    return repository.convertSuperLike(requestData = requestData)
  }
}
