@file:JvmName("BaseCommentInterfaceKt")

package org.elvefen.comments.v2.adapter

/**
 * Either the comment's author or the post's author may delete a comment.
 */
fun canDeleteComment(
    isCommentAuthor: Boolean,
    isPostAuthor: Boolean
): Boolean = isCommentAuthor || isPostAuthor
