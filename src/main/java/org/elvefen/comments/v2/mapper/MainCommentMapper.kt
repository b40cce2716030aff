package org.elvefen.comments.v2.mapper

import org.elvefen.comments.v2.adapter.BaseCommentViewItem
import org.elvefen.comments.v2.adapter.models.CommentItemModel
import org.elvefen.comments.v2.adapter.models.CommentReplyItemModel
import org.elvefen.request.models.CommentItem

/**
 * Turns server comments into the rows of the v2 CommentsAdapter.
 */
class MainCommentMapper {

    /**
     * allRepliesCount keeps the server's total: otherRepliesCount is lowered as replies load, and
     * hiding the replies restores it from here.
     */
    fun mapToCommentItemModel(comments: List<CommentItem>): List<BaseCommentViewItem> =
        comments.map { CommentItemModel(allRepliesCount = it.otherRepliesCount, comment = it) }

    fun mapToCommentReplyModel(comments: List<CommentItem>): List<BaseCommentViewItem> =
        comments.map { CommentReplyItemModel(comment = it) }
}
