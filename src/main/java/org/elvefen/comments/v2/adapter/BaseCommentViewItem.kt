/*
 * Row model for the comments list, pairing a view type code with an optional comment.
 */
package org.elvefen.comments.v2.adapter

import org.elvefen.request.models.CommentItem

interface BaseCommentViewItem {
    val viewType: Int
    val comment: CommentItem?

    companion object {
        const val INVALID_TYPE = 0
        const val COMMENT_ITEM = 1
        const val COMMENT_REPLY_ITEM = 2
    }
}
