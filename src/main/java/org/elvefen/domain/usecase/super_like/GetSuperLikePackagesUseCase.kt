/*
 * Fetches the super like packages offered for one post from the repository, using the post's
 * required numeric id.
 */
package org.elvefen.domain.usecase.super_like

import org.elvefen.domain.repository.SuperLikeRepository
import org.elvefen.request.models.SuperLikeGetPackagesResponse

class GetSuperLikePackagesUseCase(private val repository: SuperLikeRepository) {
  suspend operator fun invoke(postId : Long): SuperLikeGetPackagesResponse {
    return repository.getPackages(postId =  postId)
  }
}
