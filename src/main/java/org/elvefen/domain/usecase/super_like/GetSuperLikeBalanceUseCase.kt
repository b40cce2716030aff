/*
 * Reads the current super like balance from the repository, takes no arguments and returns the
 * response unchanged.
 */
package org.elvefen.domain.usecase.super_like

import org.elvefen.domain.repository.SuperLikeRepository
import org.elvefen.request.models.SuperLikeBalanceResponse

class GetSuperLikeBalanceUseCase (private val repository: SuperLikeRepository) {
  suspend operator fun invoke(): SuperLikeBalanceResponse {
    return repository.getBalance()
  }
}
