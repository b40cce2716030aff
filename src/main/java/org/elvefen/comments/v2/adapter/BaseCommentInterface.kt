/*
 * Defines the callbacks that comment rows use to report user actions, and to read reply-selection
 * and post-author state. It also holds the rule that lets either the comment's author or the
 * post's author delete.
 */
package org.elvefen.comments.v2.adapter

import org.elvefen.request.models.UserModel

interface BaseCommentInterface {
    val selectedCommentIdForReply: String?
    val postAuthorId: Int
    val isPostAuthor: Boolean
    fun onStickerClicked(packName: String)
    fun onDeleteComment(commentId: String)
    fun onSeeRepliesBtnPressed(commentId: String)
    fun onHideRepliesBtnPressed(commentId: String)
    fun onComplaintSelected(commentId: String)
    fun onReplySelected(user: UserModel, commentId: String)
    fun openProfile(profileId: Int?, isSelf: Boolean?)
}

/**
 * Returns false only when both flags are false.
 */
fun canDeleteComment(
    isCommentAuthor: Boolean,
    isPostAuthor: Boolean
): Boolean = isCommentAuthor || isPostAuthor
