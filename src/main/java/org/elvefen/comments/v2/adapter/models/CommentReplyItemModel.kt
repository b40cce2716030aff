/*
 * Wraps a reply comment as view type 2, which sets it apart from the type 1 comment item.
 */
package org.elvefen.comments.v2.adapter.models

import org.elvefen.comments.v2.adapter.BaseCommentViewItem
import org.elvefen.request.models.CommentItem

data class CommentReplyItemModel(
        override val viewType: Int = 2,
        override val comment: CommentItem?
) : BaseCommentViewItem
