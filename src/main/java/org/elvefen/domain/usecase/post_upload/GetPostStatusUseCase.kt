/*
 * Looks up a post's status by its numeric id through the upload repository and passes the wrapped
 * result back unchanged.
 */
package org.elvefen.domain.usecase.post_upload

import org.elvefen.domain.repository.PostUploadRepository
import org.elvefen.postuploader.core.ResultPostUpload
import org.elvefen.postuploader.models.PostStatusResponse

class GetPostStatusUseCase(
    private val repository: PostUploadRepository
) {
    suspend operator fun invoke(postId: Long): ResultPostUpload<PostStatusResponse> {
        return repository.getPostStatus(postId)
    }
}
