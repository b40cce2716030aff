/*
 * Starts a post upload by handing the initiate request to the upload repository and returns its
 * wrapped response as is, with no checks added here.
 */
package org.elvefen.domain.usecase.post_upload

import org.elvefen.domain.repository.PostUploadRepository
import org.elvefen.postuploader.core.ResultPostUpload
import org.elvefen.postuploader.models.PostInitiateRequest
import org.elvefen.postuploader.models.PostInitiateResponse

class InitiatePostUseCase(
    private val repository: PostUploadRepository
) {
    suspend operator fun invoke(request: PostInitiateRequest): ResultPostUpload<PostInitiateResponse> {
        return repository.initiatePost(request)
    }
}
