/*
 * Implements the comment repository on top of SocialV2Api, turning each wrapped call result into
 * either its data or a thrown exception, so callers handle failures by catching. Most methods run
 * executeAndWrap on the request and match on ApiResult, rethrowing the wrapped exception on Error.
 * Sticker usage is written to the local sticker table instead of going to the network.
 */
package org.elvefen.comments.v2

import org.elvefen.data.local.database.StickerDatabaseV2
import org.elvefen.request.ApiResult
import org.elvefen.request.executeAndWrap
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.models.AddCommentResponse
import org.elvefen.request.models.CommentParams
import org.elvefen.request.models.CommentReplyParams
import org.elvefen.request.models.CommentsResponse
import org.elvefen.request.models.UpdateCommentRequest
import org.thoughtcrime.securesms.database.SignalDatabase

class CommentsRepositoryImpl(
    private val api: SocialV2Api
): CommentsRepository {
    /**
     * Taken once from SignalDatabase per repository instance; only updateStickerLastUsed uses it.
     */
    private val stickerDb: StickerDatabaseV2 = SignalDatabase.sticker_db_v2()
    override suspend fun getComments(
        postId: Long,
        limit: Int,
        cursor: String?
    ): CommentsResponse {
        // Success yields the parsed response unchanged, while Error rethrows its stored exception
        // to the caller.
        return when (val result = api.getComments(postId, limit, cursor).executeAndWrap()) {
            is ApiResult.Error -> throw result.e
            is ApiResult.Success -> result.data
        }
    }

    override suspend fun getCommentReplies(
        commentId: String,
        limit: Int,
        cursor: String?
    ): CommentsResponse {
        return when (val result = api.getCommentReplies(commentId, limit, cursor).executeAndWrap()) {
            is ApiResult.Error -> throw result.e
            is ApiResult.Success -> result.data
        }
    }

    override suspend fun addComment(params: CommentParams): AddCommentResponse {
        return when (val result = api.addComment(params).executeAndWrap()) {
            is ApiResult.Error -> throw result.e
            is ApiResult.Success -> result.data
        }
    }

    override suspend fun updateComment(params: UpdateCommentRequest) {
        api.updateComment(params)
    }

    override suspend fun addCommentReply(params: CommentReplyParams): AddCommentResponse {
        return when (val result = api.addCommentReply(params).executeAndWrap()) {
            is ApiResult.Error -> throw result.e
            is ApiResult.Success -> result.data
        }
    }

    override suspend fun deleteComment(commentId: String): String {
        // Here executeAndWrap takes the request as an argument instead of being called on it. A
        // null data payload makes requireNotNull throw IllegalArgumentException, and only the
        // deleted item's id is returned.
        return when (val result = executeAndWrap(api.deleteComment(commentId))) {
            is ApiResult.Error -> throw result.e
            is ApiResult.Success -> requireNotNull(result.data).id
        }
    }

    override suspend fun updateStickerLastUsed(stickerId: Int?, time: Long) {
        // A null sticker id skips the database write entirely.
        if (stickerId != null) stickerDb.updateLastUsedTime(stickerId, time)
    }
}
