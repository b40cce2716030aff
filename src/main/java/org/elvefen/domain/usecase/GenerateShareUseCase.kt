/*
 * Generates a share link by passing the content type, scope and optional post id or username to
 * ShareRepository.generateShare.
 */
package org.elvefen.domain.usecase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.elvefen.domain.model.ShareContentType
import org.elvefen.domain.model.ShareScope
import org.elvefen.domain.repository.ShareRepository
import org.elvefen.request.models.GenerateShareResponse

/**
 * UseCase for generating a share link.
 */
class GenerateShareUseCase(
    private val repository: ShareRepository
) {
    /**
     * withContext(Dispatchers.IO) moves the repository call off the caller's thread; both optional
     * ids default to null and are not checked here.
     */
    suspend operator fun invoke(
        contentType: ShareContentType,
        scope: ShareScope,
        postId: Long? = null,
        username: String? = null
    ): GenerateShareResponse = withContext(Dispatchers.IO) {
        repository.generateShare(contentType, scope, postId, username)
    }
}
