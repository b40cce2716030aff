/*
 * Declares suspending operations for loading comments and replies page by page, adding, editing,
 * replying to and deleting comments, and recording when a sticker was last used.
 */
package org.elvefen.comments.v2

import org.elvefen.request.models.AddCommentResponse
import org.elvefen.request.models.CommentParams
import org.elvefen.request.models.CommentReplyParams
import org.elvefen.request.models.CommentsResponse
import org.elvefen.request.models.UpdateCommentRequest

interface CommentsRepository {
    /**
     * Pages default to 10 comments and replies to 3, and a null cursor asks for the first page.
     */
    suspend fun getComments(postId: Long, limit: Int = 10, cursor: String? = null): CommentsResponse
    suspend fun getCommentReplies(commentId: String, limit: Int = 3, cursor: String? = null):
            CommentsResponse

    suspend fun addComment(params: CommentParams): AddCommentResponse
    suspend fun updateComment(params: UpdateCommentRequest)
    suspend fun addCommentReply(params: CommentReplyParams): AddCommentResponse
    suspend fun deleteComment(commentId: String): String
    suspend fun updateStickerLastUsed(stickerId: Int?, time: Long)
}
