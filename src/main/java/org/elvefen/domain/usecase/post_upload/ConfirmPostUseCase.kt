/*
 * Passes a post confirmation request to the upload repository and returns its wrapped result as
 * is, with no checks, retries or mapping added here.
 */
package org.elvefen.domain.usecase.post_upload

import org.elvefen.domain.repository.PostUploadRepository
import org.elvefen.postuploader.core.ResultPostUpload
import org.elvefen.postuploader.models.PostConfirmRequest
import org.elvefen.postuploader.models.PostConfirmResponse

class ConfirmPostUseCase(
    private val repository: PostUploadRepository
) {
    suspend operator fun invoke(request: PostConfirmRequest): ResultPostUpload<PostConfirmResponse> {
        return repository.confirmPost(request)
    }
}
