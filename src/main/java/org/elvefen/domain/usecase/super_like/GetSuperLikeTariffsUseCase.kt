/*
 * Fetches super like tariffs, which come back as the same packages response type that the per-post
 * package lookup returns.
 */
package org.elvefen.domain.usecase.super_like

import org.elvefen.domain.repository.SuperLikeRepository
import org.elvefen.request.models.SuperLikeGetPackagesResponse

class GetSuperLikeTariffsUseCase(private val repository: SuperLikeRepository) {
  suspend operator fun invoke(): SuperLikeGetPackagesResponse {
    return repository.getTariffs()
  }
}
