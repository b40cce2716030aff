/*
 * Sends the caller's UpdateCommentRequest unchanged to CommentsRepository.updateComment.
 */
package org.elvefen.domain.usecase

import org.elvefen.comments.v2.CommentsRepository
import org.elvefen.request.models.UpdateCommentRequest

/**
 * UseCase for updating a comment.
 */
class UpdateCommentUseCase(
    private val repository: CommentsRepository
) {
    /**
     * Errors from the repository propagate, and nothing is returned.
     */
    suspend operator fun invoke(requestData: UpdateCommentRequest) {
        repository.updateComment(requestData)
    }
}
