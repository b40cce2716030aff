/*
 * Wraps a comment as view type 1, with a mutable, nullable list of reply items and a total reply
 * count.
 */
package org.elvefen.comments.v2.adapter.models

import org.elvefen.comments.v2.adapter.BaseCommentViewItem
import org.elvefen.request.models.CommentItem

data class CommentItemModel(
    override val viewType: Int = 1,
    var replies: List<BaseCommentViewItem>? = null,
    var allRepliesCount: Int? = null,
    override val comment: CommentItem?
) : BaseCommentViewItem
