package org.elvefen.content_base

import org.elvefen.domain.model.Post
import org.elvefen.utils.PostUtil

// ═══════════════════════════════════════════════════════════════
// Extension functions dùng chung cho UI hiển thị Content
// ═══════════════════════════════════════════════════════════════

/**
 * Số lượt thích đã format. VD: "1.2K" | ""
 */
fun Post.displayLikeCount(): String =
    if (likesCount > 0) PostUtil.prettyCount(likesCount) else ""

/**
 * Số lượt super like đã format. VD: "1.2K" | ""
 */
fun Post.displaySuperLikeCount(): String =
    if (superLikesCount > 0) PostUtil.prettyCount(superLikesCount) else ""

/**
 * Số lượt shared đã format. VD: "1.2K" | ""
 */
fun Post.displayShareCount(): String =
    if (sharesCount > 0) PostUtil.prettyCount(sharesCount) else ""

/**
 * Số comment đã format. VD: "312" | ""
 */
fun Post.displayCommentCount(): String =
    if (commentsCount > 0 && (commentAvailable || isSelf))
        /**
         * Empty when the count is zero, or when comments are off and the viewer is not the post's
         * author.
         */
        PostUtil.prettyCount(commentsCount) else ""

/**
 * Số lượt xem đã format. VD: "5.4K" | ""
 */
fun Post.displayViewedCount(): String =
    if (viewCount > 0) PostUtil.prettyCount(viewCount) else ""

/**
 * Số lượt lưu vào collection đã format. VD: "1.2K" | ""
 */
fun Post.displayCollectionCount(): String =
    if (collectionsCount > 0) PostUtil.prettyCount(collectionsCount) else ""

/**
 * Kiểm tra có hiển thị nút follow không
 */
fun Post.shouldShowFollowButton(): Boolean =
    !isSelf && user?.isSubscribed != true

/**
 * The caption with the post's hashtags after it, e.g. "Sunset\n#sea #summer"; null when both are empty.
 */
fun Post.fullDescription(): String? =
    listOfNotNull(description?.takeIf { it.isNotBlank() }, hashtags?.takeIf { it.isNotBlank() })
        .joinToString("\n").ifEmpty { null }
